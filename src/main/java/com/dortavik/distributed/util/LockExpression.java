/*
 * Holds a SpEL template that is parsed once, where literal text is kept and #{...} parts are
 * evaluated against a map of named variables. Each evaluate call builds a fresh
 * StandardEvaluationContext from the map, so no variables carry over between calls. The source
 * text is kept for getExpressionText and toString.
 */
package com.dortavik.distributed.util;

import java.util.Map;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class LockExpression {

    private Expression expression;
    private String expressionText;

    private LockExpression(String expressionText, Expression expression) {
        this.expressionText = expressionText;
        this.expression = expression;
    }

    /**
     * Syntax errors in the template surface here, when it is compiled, rather than on the first
     * evaluation.
     */
    public static LockExpression compile(String expressionText) {
        ExpressionParser parser = new SpelExpressionParser();
        return new LockExpression(
                expressionText,
                parser.parseExpression(expressionText, ParserContext.TEMPLATE_EXPRESSION)
        );
    }

    /**
     * For example, the text "order/#{#id}" with the map {id=42} and String.class yields
     * "order/42".
     */
    public <T> T evaluate(Map<String, Object> contextParams, Class<T> retType) {
        return expression.getValue(getContext(contextParams), retType);

    }

    private EvaluationContext getContext(Map<String, Object> contextParams) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        // Each map key becomes a variable that the template references as #key. A null map fails
        // here on entrySet.
        for (Map.Entry<String, Object> eContextParam : contextParams.entrySet()) {
            context.setVariable(eContextParam.getKey(), eContextParam.getValue());
        }
        return context;
    }

    /**
     * Unlike the typed overload, this returns the raw result without converting it to a requested
     * type.
     */
    public Object evaluate(Map<String, Object> contextParams) {
        return expression.getValue(getContext(contextParams));
    }

    public String getExpressionText() {
        return expressionText;
    }

    @Override
    public String toString() {
        return expressionText;
    }
}
