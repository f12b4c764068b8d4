// Stand-in for the finance base data's exchange rate service: every currency pair is quoted directly.
package kd.fi.bd.rate;

import java.util.Date;

public class RateServiceHelper {
    public static RateType getRateType(long currencyId, long localCurrencyId, Date date) {
        return RateType.DIRECT_RATE;
    }
}
