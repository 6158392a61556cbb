/*
 * Declares a marker for entity classes that carries a table name, an optional range key and up to
 * five optional local secondary indexes, each with a type. Any element left unset falls back to a
 * sentinel string from DynamoConstants.
 */
package db.annotation;

import static db.constants.DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_STRING;
import static db.constants.DynamoConstants.RANGE_KEY_TYPE_STRING;
import static db.constants.DynamoConstants.WITHOUT_LOCAL_SECONDARY_INDEX;
import static db.constants.DynamoConstants.WITHOUT_RANGE_KEY;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps the values readable by reflection while the program runs, and the TYPE
 * target allows it only on type declarations.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamoEntity {
	String tableName();
	String rangeKeyName() default WITHOUT_RANGE_KEY;
	String rangeKeyType() default RANGE_KEY_TYPE_STRING;
	
	/**
	 * Each numbered index name pairs with the type element of the same number. The default
	 * sentinel marks that slot as unused.
	 */
	String localSecondaryIndex_1() default WITHOUT_LOCAL_SECONDARY_INDEX;
	String localSecondaryIndexType_1() default LOCAL_SECONDARY_INDEX_TYPE_STRING;

	String localSecondaryIndex_2() default WITHOUT_LOCAL_SECONDARY_INDEX;
	String localSecondaryIndexType_2() default LOCAL_SECONDARY_INDEX_TYPE_STRING;

	String localSecondaryIndex_3() default WITHOUT_LOCAL_SECONDARY_INDEX;
	String localSecondaryIndexType_3() default LOCAL_SECONDARY_INDEX_TYPE_STRING;

	String localSecondaryIndex_4() default WITHOUT_LOCAL_SECONDARY_INDEX;
	String localSecondaryIndexType_4() default LOCAL_SECONDARY_INDEX_TYPE_STRING;

	String localSecondaryIndex_5() default WITHOUT_LOCAL_SECONDARY_INDEX;
	String localSecondaryIndexType_5() default LOCAL_SECONDARY_INDEX_TYPE_STRING;
}
