// Stand-in for the platform's ExpressionUtil: "#{key}" resource binding expressions resolved from a bundle.
package org.welvelix.commons.utils;

import java.util.ResourceBundle;

public class ExpressionUtil {

  private ExpressionUtil() {
  }

  public static boolean isResourceBindingExpression(String value) {
    return value != null && value.length() > 3 && value.startsWith("#{") && value.endsWith("}");
  }

  /** The bundle's text for the expression's key, else the expression unchanged. */
  public static String getExpressionValue(ResourceBundle bundle, String expression) {
    if (!isResourceBindingExpression(expression)) {
      return expression;
    }
    String key = expression.substring(2, expression.length() - 1);
    return bundle.containsKey(key) ? bundle.getString(key) : expression;
  }
}
