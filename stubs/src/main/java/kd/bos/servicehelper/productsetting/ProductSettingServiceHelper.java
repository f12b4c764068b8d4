// Stand-in for the host platform's product settings: no feature is blacklisted.
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {
    public static boolean hasBlackFeature(String appNumber, String featureNumber) {
        return false;
    }
}
