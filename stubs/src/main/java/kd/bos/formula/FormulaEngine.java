// Stand-in for the host platform's formula engine: parses an expression (operands, operators, brackets,
// function calls, strings) and returns its variables, or throws FormulaException when it does not parse.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final List<String> WORD_OPERATORS = Arrays.asList("and", "or");
    private static final List<String> CONSTANTS = Arrays.asList("true", "false", "null");
    private static final String[] OPERATORS = {"==", "!=", "<>", "<=", ">=", "&&", "||", "+", "-", "*", "/", "%", "<", ">", "=", "&", ","};

    public static String[] extractVariables(String expr) {
        Set<String> vars = new LinkedHashSet<>();
        List<Integer> brackets = new ArrayList<>();
        boolean operand = false;
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                if (operand) {
                    throw error(expr, i);
                }
                brackets.add(i++);
            } else if (c == ')') {
                if (brackets.isEmpty() || !operand && expr.charAt(brackets.get(brackets.size() - 1) + 1) != ')') {
                    throw error(expr, i);
                }
                brackets.remove(brackets.size() - 1);
                operand = true;
                i++;
            } else if (c == '\'' || c == '"' || c == '{') {
                int end = expr.indexOf(c == '{' ? '}' : c, i + 1);
                if (operand || end < 0) {
                    throw error(expr, i);
                }
                i = end + 1;
                operand = true;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.') {
                int start = i;
                while (i < expr.length() && (Character.isLetterOrDigit(expr.charAt(i)) || "_@.".indexOf(expr.charAt(i)) >= 0)) {
                    i++;
                }
                String word = expr.substring(start, i);
                if (WORD_OPERATORS.contains(word.toLowerCase())) {
                    if (!operand) {
                        throw error(expr, start);
                    }
                    operand = false;
                } else if ("not".equalsIgnoreCase(word)) {
                    if (operand) {
                        throw error(expr, start);
                    }
                } else {
                    if (operand) {
                        throw error(expr, start);
                    }
                    boolean call = expr.substring(i).trim().startsWith("(");
                    if (call) {
                        i = expr.indexOf('(', i);
                        brackets.add(i++);
                        continue;
                    }
                    if (!Character.isDigit(c) && !CONSTANTS.contains(word.toLowerCase())) {
                        vars.add(word);
                    }
                    operand = true;
                }
            } else if (c == '!' && (i + 1 >= expr.length() || expr.charAt(i + 1) != '=')) {
                if (operand) {
                    throw error(expr, i);
                }
                i++;
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (expr.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                boolean sign = !operand && ("-".equals(op) || "+".equals(op));
                if (op == null || !operand && !sign) {
                    throw error(expr, i);
                }
                i += op.length();
                operand = false;
            }
        }
        if (!brackets.isEmpty() || !operand && !expr.trim().isEmpty()) {
            throw error(expr, expr.length());
        }
        return vars.toArray(new String[0]);
    }

    private static FormulaException error(String expr, int at) {
        return new FormulaException("syntax error at " + at + ": " + expr);
    }
}
