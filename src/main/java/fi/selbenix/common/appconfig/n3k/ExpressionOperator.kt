package fi.selbenix.common.appconfig.n3k

/**
 * Each constant is produced from one symbol string by ExpressionOperatorDeserializer, so a new
 * operator needs a matching case there.
 */
enum class ExpressionOperator {
    /**
     * Addition. Adds two expressions together.
     */
    ADDITION,

    /**
     * Subtracts the right hand side expression from the left hand side expression.
     */
    SUBTRACTION,

    /**
     * Multiplication. Multiplies two expressions together.
     */
    MULTIPLICATION,

    /**
     * Division. Divides the left hand side expression by the right hand side expression.
     */
    DIVISION,

    /**
     * Equality. Checks if two expressions have the same underlying value.
     */
    EQUALS,

    /**
     * Inequality. Checks if two expressions don't have the same underlying value.
     */
    NOT_EQUALS,

    /**
     * Less than. Checks whether the left hand side expression is less than the right hand side.
     */
    LT,

    /**
     * Greater than. Checks whether the left hand side expression is greater than the right hand side.
     */
    GT,

    /**
     * Less than or equal. Checks whether the left hand side expression is less than or equal to the right hand side.
     */
    LTE,

    /**
     * Greater than or equal. Checks whether the left hand side expression is greater than or equal to the right hand side.
     */
    GTE,

    /**
     * Logical AND. Checks whether all operands are true.
     */
    AND,

    /**
     * Logical OR. Checks whether any of the operands are true.
     */
    OR,

    /**
     * Nil coalescing. Takes the first operand that does not evaluate to null.
     */
    NIL_COALESCE,
}
