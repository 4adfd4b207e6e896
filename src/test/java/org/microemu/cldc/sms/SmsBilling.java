package org.microemu.cldc.sms;

/** Test-side switch of the SMS billing stand-in: only tests may let a payment through. */
public final class SmsBilling {
    private SmsBilling() {
    }

    public static void setPaid(boolean value) {
        Connection.paid = value;
    }
}
