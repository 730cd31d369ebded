/*
 * Tests content negotiation: MediaRange.parse turns an Accept header or a server's offer list into
 * ranges, and MediaRange.match picks the offer whose client quality times server quality is
 * highest, or null when nothing fits. The negotiate helper chains the two calls and reduces the
 * result to its type string. Later tests pin parse itself (sorting by quality, lower-casing,
 * splitting parameters from extensions, rejecting bad input) and EncodingRange.parse for
 * Accept-Encoding.
 */
package com.ibm.team.jis.lqe.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.team.jis.lqe.util.Conneg;

import org.junit.Test;

public class MediaRangeTest {

    /**
     * Both strings go through the same parse, so the offer list may carry q values as well; a null
     * match becomes null rather than throwing.
     */
    private static String negotiate(String accept, String offers) {
        MediaRange m = MediaRange.match(MediaRange.parse(accept), MediaRange.parse(offers));
        return m == null ? null : m.getType();
    }

    @Test
    public void clientQualityTimesServerQualityPicksTheOffer() {
        // turtle: 1 * 0.9 beats rdf+xml: 0.5 * 1
        assertEquals("application/turtle",
                negotiate("application/turtle, application/rdf+xml;q=0.5", Conneg.queryAsModelOutputTypes));
    }

    @Test
    public void wildcardTakesTheFirstOfTheBestOffers() {
        // rdf+xml (q=1.0) and ld+json (no q) tie; the one listed first wins
        assertEquals("application/rdf+xml", negotiate("*/*", Conneg.queryAsModelOutputTypes));
    }

    @Test
    public void zeroQualityExcludesAnOfferEvenUnderAWildcard() {
        assertEquals("application/ld+json",
                negotiate("*/*, application/rdf+xml;q=0", Conneg.queryAsModelOutputTypes));
    }

    @Test
    public void mostSpecificAcceptedRangeDecides() {
        // application/json only matches application/*;q=0.1, text/csv matches */* (q=1)
        assertEquals("text/csv", negotiate("application/*;q=0.1, */*", "application/json, text/csv;q=0.8"));
        assertEquals("application/json", negotiate("application/json, */*;q=0.1", "text/csv, application/json"));
    }

    @Test
    public void noAcceptableOfferGivesNull() {
        // No accepted range covers the offered type, so match returns null instead of a fallback.
        assertNull(negotiate("image/png", "application/json"));
        assertNull(negotiate("text/*", "application/zip"));
    }

    @Test
    public void parametersMustAgreeWhenBothSidesNameThem() {
        // A parameter named on only one side does not block a match.
        assertNotNull(MediaRange.match(MediaRange.parse("application/json; charset=UTF-8"), MediaRange.parse("application/json")));
        assertNotNull(MediaRange.match(MediaRange.parse("application/json"), MediaRange.parse("application/json; charset=utf-8")));
        // When both sides name charset with different values, the offer is refused.
        assertNull(MediaRange.match(MediaRange.parse("text/plain;charset=utf-8"), MediaRange.parse("text/plain;charset=iso-8859-1")));
    }

    @Test
    public void parseSortsByQualityAndSplitsParametersFromExtensions() {
        MediaRange[] ranges = MediaRange.parse("text/plain;q=0.2, Text/HTML;level=1;q=0.7;ext=\"a,b\", */*");
        assertEquals(3, ranges.length);
        assertEquals("*/*", ranges[0].getType());
        assertEquals("text/html", ranges[1].getType());
        assertEquals("1", ranges[1].getParameter("level"));
        assertEquals("a,b", ranges[1].getExtensions().get("ext")[0]);
        assertEquals(0.2f, ranges[2].getQuality(), 0f);
        // A missing header yields an empty array, not null.
        assertEquals(0, MediaRange.parse(null).length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rangeWithoutSubtypeIsRejected() {
        // A range without a slash has no subtype and is refused with IllegalArgumentException.
        MediaRange.parse("json");
    }

    @Test(expected = IllegalArgumentException.class)
    public void qualityAboveOneIsRejected() {
        // Quality values above 1 are refused, not clamped.
        MediaRange.parse("text/html;q=2");
    }

    @Test
    public void acceptEncodingAddsIdentityUnlessListed() {
        // identity is not named, so parse adds it; it sorts ahead of gzip, which has only q=0.5.
        EncodingRange[] ranges = EncodingRange.parse("gzip;q=0.5");
        assertEquals(2, ranges.length);
        assertEquals("identity", ranges[0].getType());
        assertEquals("gzip", ranges[1].getType());
        // Listing the * wildcard counts as naming identity, so nothing is added and only the two
        // given ranges come back.
        assertEquals(2, EncodingRange.parse("gzip, *;q=0").length);
    }
}
