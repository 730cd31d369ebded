/*
 * Registers every class in the FUNCTIONS list with the global Jena FunctionRegistry, each under a
 * URI formed from FUNCTION_NS and the class's simple name. registerLqeFunctions must run before a
 * query uses any of these functions. getFunctionUri is the single place that builds the URI, so
 * callers asking for a function's URI get the same one it was registered under.
 */
package com.ibm.team.jis.lqe.dataset;

import com.hp.hpl.jena.sparql.function.Function;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;
import com.ibm.team.jis.lqe.history.functions.ConfigUri;
import com.ibm.team.jis.lqe.history.functions.DateDiff;
import com.ibm.team.jis.lqe.history.functions.DateUri;
import com.ibm.team.jis.lqe.history.functions.DayName;
import com.ibm.team.jis.lqe.history.functions.DayOfMonth;
import com.ibm.team.jis.lqe.history.functions.DayOfWeek;
import com.ibm.team.jis.lqe.history.functions.DayOfWeekInMonth;
import com.ibm.team.jis.lqe.history.functions.DayOfYear;
import com.ibm.team.jis.lqe.history.functions.GmtOffset;
import com.ibm.team.jis.lqe.history.functions.IsToday;
import com.ibm.team.jis.lqe.history.functions.IsYesterday;
import com.ibm.team.jis.lqe.history.functions.MetricUri;
import com.ibm.team.jis.lqe.history.functions.Month;
import com.ibm.team.jis.lqe.history.functions.MonthName;
import com.ibm.team.jis.lqe.history.functions.Quarter;
import com.ibm.team.jis.lqe.history.functions.QuarterName;
import com.ibm.team.jis.lqe.history.functions.UtcMidnight;
import com.ibm.team.jis.lqe.history.functions.WeekOfMonth;
import com.ibm.team.jis.lqe.history.functions.WeekOfYear;
import com.ibm.team.jis.lqe.history.functions.Year;

/**
 * Registers the SPARQL extension functions of this application with the query engine, each as
 * <code>http://jazz.net/ns/lqe/function/&lt;name&gt;</code> (prefix <code>lqe_fn</code> in the
 * report builder), the name being the class name starting in lower case, e.g.
 * <code>lqe_fn:dayOfWeek(?date)</code>.
 */
public class RegistryHelper {

    public static final String FUNCTION_NS = "http://jazz.net/ns/lqe/function/"; //$NON-NLS-1$

    /**
     * Every entry must implement Function, because registerLqeFunctions casts each one to Class<?
     * extends Function>; adding a class to this array is all it takes to register it.
     */
    private static final Class<?>[] FUNCTIONS = { ConfigUri.class, DateDiff.class, DateUri.class, DayName.class,
            DayOfMonth.class, DayOfWeek.class, DayOfWeekInMonth.class, DayOfYear.class, GmtOffset.class, IsToday.class,
            IsYesterday.class, MetricUri.class, Month.class, MonthName.class, Quarter.class, QuarterName.class,
            UtcMidnight.class, WeekOfMonth.class, WeekOfYear.class, Year.class };

    private RegistryHelper() {
    }

    public static void registerLqeFunctions() {
        FunctionRegistry registry = FunctionRegistry.get();
        for (Class<?> c : FUNCTIONS) {
            @SuppressWarnings("unchecked")
            Class<? extends Function> f = (Class<? extends Function>) c;
            registry.put(getFunctionUri(f), f);
        }
    }

    /**
     * @return the URI under which the function is registered
     */
    public static String getFunctionUri(Class<? extends Function> function) {
        String name = function.getSimpleName();
        // Only the first character is lower-cased and the rest is kept, so DayOfWeekInMonth
        // becomes FUNCTION_NS + "dayOfWeekInMonth". The simple name must not be empty: an
        // anonymous class has an empty one, and charAt(0) on it throws.
        return FUNCTION_NS + Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
