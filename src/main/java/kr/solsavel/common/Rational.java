/*
 * Holds a fraction in public Num and Den fields; times and divides build new values through the
 * two-int constructor, which reduces by gcd. A double is matched to a whole number, then to
 * denominator 1001, then to a power of ten. A zero Den marks a null value.
 */
package kr.solsavel.common;

public class Rational {
    public int	Num;
    public int	Den;

    public Rational() {
        Num = 0;
        Den = 0;
    }

    public Rational(double r) {
        setFromDouble(r);
    }

    public Rational(int num) {
        Num = num;
        Den = 1;
    }

    public Rational(int num, int den) {
        int g = 1;
        // Only pairs with both parts positive are reduced, so (-4, 6) stays -4/6 while (4, 6)
        // becomes 2/3.
        if (num > 0 && den > 0) g = gcd(num, den);
        Num = num / g;
        Den = den / g;
    }

    private int gcd(int a, int b) {
        if (b == 0) return a;
        return gcd(b, a % b);
    }

    private void setFromDouble(double dd) {
        // Negative and near-zero inputs all become 0/0, which IsNull reports as null.
        if (dd < 1e-8) {
            Num = 0;
            Den = 0;
        }
        else if (Math.abs(dd - (int) Math.round(dd)) < 0.01) {
            Num = (int) Math.round(dd);
            Den = 1;
        }
        else if (Math.abs(dd * 1001 - (int) Math.round(dd * 1001)) < 0.1) {
            Num = (int) (Math.round(dd * 1001));
            Den = 1001;
        }
        else {
            int decPt = 1;
            int i = 0;
            double tmp;

            // scale by powers of ten until the value is (nearly) integral, at most 10^7
            while (true) {
                tmp = dd * decPt;
                // For example, 0.25 fails at scales 1 and 10, then gives 25 at scale 100, so it
                // becomes 25/100 and is reduced to 1/4.
                if (!(Math.abs(tmp - (int) Math.round(tmp)) >= decPt * 1e-7) || ++i > 7) {
                    break;
                }
                decPt *= 10;
            }
            Num = (int) Math.round(tmp);
            Den = decPt;
            int gcdVal = gcd(Num, Den);
            Num /= gcdVal;
            Den /= gcdVal;
        }
    }

    public boolean IsNull() {
        return (Num == 0 || Den == 0);
    }

    public double ToDouble() {
        return (Den != 0) ? Num/(double)Den : 0;
    }

    @Override
    public Rational
    clone() {
        return new Rational(Num, Den);
    }

    public Rational
    divides(Rational r) {
        return new Rational(Num*r.Den, Den*r.Num);
    }

    public boolean
    equals(Rational r) {
        return Num == r.Num && Den == r.Den;
    }

    public boolean
    equals(Rational r, double tol) {
        double a = this.ToDouble();
        double b = r.ToDouble();
        return Math.abs(a - b) <= tol;
    }

    public Rational
    times(Rational r) {
        return new Rational(Num*r.Num, Den*r.Den);
    }
}
