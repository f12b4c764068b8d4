package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.ComboItem;

/**
 * The choices a voucher template offers from a bill's fields: currencies, rates and attachment
 * counts. A currency choice names its bill ("bill.field"), so that the template can tell the
 * fields of the source bill and of its related bills apart.
 */
public class VchtemplateGetDataUtil {
    private static final String SEPARATOR = ".";

    /** The caption of a field: its display name, or its name when it has none. */
    public static String buildPropCaption(IDataEntityProperty prop) {
        // Falls back to the property name when there is no display name or no text for the current
        // locale.
        if (prop.getDisplayName() != null && prop.getDisplayName().getLocaleValue() != null) {
            return prop.getDisplayName().getLocaleValue();
        }
        return prop.getName();
    }

    /**
     * The caption comes from the field. The value is whatever form the caller chose.
     */
    private static ComboItem item(MainEntityType type, IDataEntityProperty prop, String value) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(new LocaleString(buildPropCaption(prop)));
        return item;
    }

    /** The currency fields (references to bd_currency) of a bill's head, as "bill.field". */
    public static List<ComboItem> getCurrencyItem(MainEntityType type) {
        List<ComboItem> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            // Only head properties are scanned, and only references to "bd_currency" count. The
            // value is "bill.field", for example "bill" plus "currency" gives "bill.currency".
            if (prop instanceof BasedataProp && "bd_currency".equals(((BasedataProp) prop).getBaseEntityId())) {
                items.add(item(type, prop, type.getName() + SEPARATOR + prop.getName()));
            }
        }
        return items;
    }

    /** The rate fields (decimal fields named as a rate) of a bill's head. */
    public static List<ComboItem> getRateItem(MainEntityType type) {
        List<ComboItem> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            // The match is case-insensitive, so "exRate" and "RATE" both count. Unlike currencies,
            // the value is the bare field name.
            if (prop instanceof DecimalProp && prop.getName().toLowerCase().contains("rate")) {
                items.add(item(type, prop, prop.getName()));
            }
        }
        return items;
    }

    /** The integer fields of a bill's head that may hold its attachment count. */
    public static List<ComboItem> getAttachmentItem(MainEntityType type, boolean isEvent) {
        List<ComboItem> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            // Every integer property of the head is offered, whatever its name.
            if (prop instanceof IntegerProp) {
                items.add(item(type, prop, prop.getName()));
            }
        }
        return items;
    }

    /** The stored currency setting as a choice of the bill: "bill.field"; placeholders ("@...") stay. */
    public static String additionCurrencyValue(String currencySet, String billEntity) {
        // The value stays as it is when it is null or empty, a placeholder, or already qualified.
        // "currency" with bill "bill" becomes "bill.currency".
        if (currencySet == null || currencySet.isEmpty() || currencySet.startsWith("@") || currencySet.contains(SEPARATOR)) {
            return currencySet;
        }
        return billEntity + SEPARATOR + currencySet;
    }

    /** The chosen currency as it is stored: the field without its bill. */
    public static String deletionCurrencyValue(String currency) {
        // Cuts at the first ".", so "bill.currency" gives "currency" and "a.b.c" gives "b.c".
        // Values with no "." and placeholders stay unchanged.
        if (currency == null || currency.startsWith("@") || !currency.contains(SEPARATOR)) {
            return currency;
        }
        return currency.substring(currency.indexOf(SEPARATOR) + 1);
    }
}
