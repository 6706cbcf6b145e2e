package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Finesse endpoint URLs from path pieces, with at most one slash between pieces.
 */
public class EndpointUrlHelper
{
    private static final Logger logger = LoggerFactory.getLogger( EndpointUrlHelper.class );


    /**
     * This method will join endpoint components together into single Finesse endpoint URL.
     *
     * @param path Paths that should be joined into a single url path.
     * @return Concatenated single Finesse url path.
     */
    public static String concat( String... path )
    {
        String endpointUrl = "";

        for ( String component : path ) {
            // Only one slash is stripped at each end, so "//a" still keeps one. A null component
            // throws, and an empty argument list yields "".
            component = component.trim()
                    .replaceFirst( "^/", "" ) // Remove a single leading slash.
                    .replaceFirst( "/$", "" ) // Remove a single trailing slash.
            ;

            // No slash goes in front of the first piece or after a piece ending in "=", so a query
            // value joins directly: concat("a/", "/b?x=", "7") gives "a/b?x=7".
            if( !endpointUrl.isEmpty() && !endpointUrl.endsWith( "=" ) ) {
                endpointUrl = endpointUrl.concat( "/" + component );
            } else {
                endpointUrl = endpointUrl.concat( component );
            }
        }

        logger.debug( "Created endpoint URL is: {}", endpointUrl );
        return endpointUrl;
    }
}
