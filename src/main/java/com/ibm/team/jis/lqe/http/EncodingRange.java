package com.ibm.team.jis.lqe.http;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A content encoding range of an <code>Accept-Encoding</code> HTTP header.
 */
public class EncodingRange extends ContentRange {
    
    /* default encoding */
    public static final String DEFAULT_ENCODING = "identity"; //$NON-NLS-1$     
    
    public EncodingRange( String type, Float value ) {
        // A null or empty type becomes "identity".
        super(( type == null || type.length() == 0) ? "identity" : type, value); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.ibm.team.jis.lqe.http.ContentRange#getType()
     */
    @Override
    public String getType() {
        return super.getType();
    }

    /**
     * Parse the value of an <code>Accept-Encoding</code> HTTP header and return an array containing
     * all of the content encodings.
     * @param value The value of an <code>Accept-Encoding</code> HTTP header.
     * @return An array containing all of the content encodings. The array will never be
     *         <code>null</code>. The identity encoding is added if neither it nor the
     *         <code>*</code> encoding is present.
     */
    public static EncodingRange[] parse( String value ) {
        RangeParseCallback cb = new RangeParseCallback(){

            @Override
            public ContentRange rangeParsed( String type, HashMap<String, String[]> parameters, Float qValue, HashMap<String, String[]> extensions ) {
                return new EncodingRange(type, qValue);
            }

            @Override
            public void preSort( ArrayList<ContentRange> range ) {
                //
                //if '*' or 'identity' were not present then add it.
                //
                boolean identityFound = false;
                for( ContentRange r : range ) {
                    // "*" is compared exactly and "identity" without regard to case. Either one
                    // counts as identity already being listed.
                    if( r._type.equals( "*" ) || r._type.equalsIgnoreCase( "identity" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                        identityFound = true;
                        break;
                    }
                }
                if( !identityFound ) {
                    // This is added before sorting, so "gzip;q=0.5" produces gzip plus identity
                    // with a null q-value.
                    range.add( new EncodingRange( "identity", null ) ); //$NON-NLS-1$
                }
            }

            @Override
            public void postSort( ArrayList<ContentRange> range ) {
            }

        };
        ContentRange[] range = parse( value, cb );
        // A ContentRange[] cannot be cast to EncodingRange[], so the elements are copied into a
        // typed array. arraycopy throws ArrayStoreException for any element that is not an
        // EncodingRange.
        EncodingRange[] newRange = (EncodingRange[]) Array.newInstance(EncodingRange.class, range.length);
        System.arraycopy( range, 0, newRange, 0, range.length );
        return newRange;
    }
}
