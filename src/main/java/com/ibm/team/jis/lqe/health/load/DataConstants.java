/*
 * Negative sentinel values mark metrics that could not be obtained, in BigInteger, long and float
 * forms; the float sentinels are distinct.
 */
package com.ibm.team.jis.lqe.health.load;

import java.math.BigInteger;

/**
 * Constants to represent unavailable metrics.
 */
interface DataConstants {
    static final BigInteger UNAVAILABLE_BI = BigInteger.ONE.negate(); // -1
    static final long UNAVAILABLE_LONG = -1;
    static final float UNAVAILABLE = -1;
    static final float NO_HC = -2;
    static final float ERROR = -3;
    static final float UNAVAILABLE_6 = -4;
}
