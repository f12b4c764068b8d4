// Stand-in for the finance basedata's account type codes.
package kd.fi.bd.consts;

public class AccountType {
    /** 预算类科目 */
    public static final String BUDGET_ACCOUNT = "7";
}
