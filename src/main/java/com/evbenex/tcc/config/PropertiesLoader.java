/*
 * Loads a properties file by name, trying the classpath first and falling back to an external
 * location resolved by FileWalker. getProperties uses the classpath copy only if it yields at
 * least one property. Otherwise it reads the external file, and an empty Properties results when
 * neither is found. getConfigPropertiesFile makes a similar choice for a File handle. It accepts
 * the classpath copy only when its resource URL maps to an existing filesystem path.
 */
package com.evbenex.tcc.config;

import com.evbenex.tcc.tfcloud.ccm.command.services.logs.FileWalker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    private static final String CONFIG_FILE_NOT_FOUND_ERROR = "File config.properties could not be found";
    private static final String CONFIG_FILE_WRONG_PATH_ERROR = "Wrong path: {} to find file config.properties";

    public  static  Properties getProperties(String fileName)
    {
        InputStream inputStream = internalInputStream(fileName);
        // loadProperties closes the stream through try-with-resources.
        Properties props  = inputStream != null ? loadProperties(inputStream) : new Properties();

        // An empty classpath file counts the same as a missing one and triggers the external
        // lookup.
        if (props.stringPropertyNames().size() == 0 ){
            inputStream = externalInputStream(fileName);
            props = inputStream != null ? loadProperties(inputStream) : new Properties();
        }


        return props;
    }

    private static InputStream internalInputStream(String fileName){
        log(fileName,true);
        return getClassLoader().getResourceAsStream(fileName);
    }

    /**
     * Returns null when the file is absent; the error is logged and getProperties substitutes an
     * empty Properties.
     */
    private static InputStream  externalInputStream(String fileName) {

        FileInputStream fileInputStream =  null;

        try {
             fileInputStream = new FileInputStream(pathToConfigProperties(fileName));
        } catch (FileNotFoundException e) {
            logger.error(CONFIG_FILE_NOT_FOUND_ERROR, e);
        }

        return fileInputStream;
    }

    public static File getConfigPropertiesFile(String fileName) {

       if (isPathValid(fileName))
       {
           return  new File( getResource(fileName).getPath() );
       }
       else  {
           return new File( pathToConfigProperties(fileName) ) ;
       }
    }

    private static boolean isPathValid(String fileName) {

        log(fileName,true);

        boolean pathExists = false;

        try {
            URL url = getResource(fileName);

            if (Objects.nonNull(url)) {
                URI uri = url.toURI();
                // Paths.get throws for a URI inside a jar because no filesystem is open for it;
                // the catch turns that into false, so the external path is used.
                Path path = Paths.get(uri);
                pathExists = Files.exists(path);
            }

            return pathExists;

        } catch (Exception e) {
            logger.warn(CONFIG_FILE_WRONG_PATH_ERROR, fileName);
            return false;
        }
    }

    public static Properties loadProperties(InputStream isReader)
    {
        Properties properties = null;
        // Closing both readers also closes the stream passed in; the platform default charset
        // decodes the file.
        try(InputStreamReader reader = new InputStreamReader(isReader); BufferedReader bufferedReader = new BufferedReader(reader); )
        {
            properties = new Properties();
            properties.load(bufferedReader);
        }
        catch (IOException e)
        {
            // On a read failure the Properties created before the load is returned, holding
            // whatever entries were read so far.
            logger.error(CONFIG_FILE_NOT_FOUND_ERROR, e);
        }

        return properties;
    }

    private static String pathToConfigProperties(String fileName)
    {
        log(fileName,false);
        return FileWalker.pathToConfigProperties(fileName);
    }

    private static void log(String fileName, boolean isInternalDirectory){
        String text = isInternalDirectory ? "internal resource" : "external";
        logger.debug("Trying to find file {} in {} directory", fileName, text);
    }

    private static URL getResource(String fileName) {
        return Thread.currentThread().getContextClassLoader().getResource(fileName);
    }

    public static ClassLoader getClassLoader()
    {
        Thread.currentThread();
        // Takes the loader of the current thread's class; for a plain java.lang.Thread that is the
        // bootstrap loader, reported as null, so the context loader is tried next.
        ClassLoader cl = Thread.currentThread().getClass().getClassLoader();

        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }

        if (cl == null) {
            // Next fallbacks: this class's loader, then Object's.
            cl = PropertiesLoader.class.getClassLoader();
        }

        if (cl == null) {
            cl = Object.class.getClassLoader();
        }

        return cl;
    }

}
