package fi.selbenix.common.appconfig.n3k

/**
 * The binary operators of an expression tree. The JSON spells them as symbols ("+", "<=", "??",
 * ...), which ExpressionOperatorDeserializer maps onto these constants.
 */
enum class ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    LTE,
    GT,
    GTE,
    AND,
    OR,
    NIL_COALESCE,
}
