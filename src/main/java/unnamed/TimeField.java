/*
 * Abstract base whose few concrete methods only forward: G passes to D, o to n, and n to m. A
 * subclass supplying the abstract methods therefore gets working defaults for G, n and o. The
 * signatures use Joda-Time types such as LocalDate, DurationField and DateTimeFieldType.
 */
package unnamed;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;

/**
 * The defaults chain o to n to m, so overriding n also changes o.
 */
public abstract class TimeField {
    /**
     * By default forwards both arguments unchanged to D.
     */
    public long G(int value, long millis) {
        // Overriding D alone changes G as well; overriding G leaves D untouched.
        return D(value, millis);
    }

    /**
     * The default ignores millis and returns m() for every instant.
     */
    public int n(long millis) {
        // For example, a subclass whose m() returns 59 gets 59 from n for any millis, and from o
        // for any value and millis.
        return m();
    }

    /**
     * The default ignores value and defers to n(millis).
     */
    public int o(int value, long millis) {
        // A subclass must override o itself for the result to depend on value.
        return n(millis);
    }

    public abstract long A(long millis);

    public abstract long B(long millis);

    public abstract long C(long millis);

    public abstract long D(int value, long millis);

    public abstract long E(long millis, String text, Locale locale);

    public abstract long a(int value, long millis);

    public abstract long b(long millis, long amount);

    public abstract int c(long millis);

    public abstract String d(int value, Locale locale);

    public abstract String e(long millis, Locale locale);

    public abstract String f(LocalDate date, Locale locale);

    public abstract String g(int value, Locale locale);

    public abstract String h(long millis, Locale locale);

    public abstract String i(LocalDate date, Locale locale);

    public abstract org.joda.time.DurationField j();

    public abstract org.joda.time.DurationField k();

    public abstract int l(Locale locale);

    public abstract int m();

    public abstract int p();

    public abstract String q();

    public abstract org.joda.time.DurationField r();

    public abstract DateTimeFieldType s();

    public abstract boolean t(long millis);

    public abstract boolean u();

    public abstract boolean v();

    public abstract long w(long millis);

    public abstract long x(long millis);

    public abstract long y(long millis);
}
