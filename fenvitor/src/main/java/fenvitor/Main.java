/*
 * Reads the file named on the command line, Base64-encodes it and passes it, with the host, client
 * keystore and configuration, to an HttpsGetPage object. It then calls retrieveURL a counted
 * number of times and prints each returned string between START and END timestamps. All
 * configuration calls run before the first retrieval. loadFile and copy read the file into memory,
 * and now formats the current time.
 */
package fenvitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.fennonex.security.HttpsGetPage;

import org.apache.commons.codec.binary.Base64;

public class Main {
    public static void main(String[] args) {
        // Needs exactly six arguments: host (port 443), input file, client keystore under Certs/,
        // its password, configuration, repeat count.
        if (args.length==6) {
            try {
                File myKOFile = new File(args[1]);
                // A missing input file ends the process with status 1 before any HTTPS setup is
                // done.
                if (! myKOFile.exists()) {
                    System.out.println("NO KO file NOT exist!");
                    System.exit(1);
                }
                byte[] myKOData = loadFile(myKOFile);
                // Base64 output holds only ASCII characters, so the ASCII decoding loses nothing;
                // for example, 3 input bytes become 4 characters.
                byte[] encodedKOData = Base64.encodeBase64(myKOData);
                String ko64Data = new String(encodedKOData,"ASCII");
                HttpsGetPage myCall=new HttpsGetPage();
                // This is an ordinary method call that shares the class name; it is not a second
                // construction.
                myCall.HttpsGetPage();
                myCall.retrieveServerCert("Certs/pes-app-2009.0101FB.jks","KEYSTORE_PASSWORD","mykey");
                myCall.retrieveClientStuff("Certs/" + args[2], args[3], "JKS");
                // The port is fixed at 443. The payload is the Base64 text, not the raw file
                // bytes.
                myCall.setPeSParameters(args[0],443, args[4], ko64Data);
                myCall.addPeSIMGOptions(null, null, null);
                myCall.setOutputFileName("tag.out.jpg");
                System.out.println("START: " + now("H:mm:ss:SSS"));
                // Zero still makes one call, a positive count makes that many calls, and a
                // negative count makes none. A non-numeric count throws only after START has been
                // printed.
                int num = Integer.parseInt(args[5]);
                if (num == 0) {
                    String s = myCall.retrieveURL();
                    System.out.println("INFO: return string is : " + s);
                } else {
                    for( int i=0;i<num;i++) {
                        String s = myCall.retrieveURL();
                        System.out.println("INFO: return string is : " + s + " (" + i + ")");
                    }
                }
                System.out.println("END: " + now("H:mm:ss:SSS"));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } else {
            System.out.println(
                    "Usage: fenvitor <ip appliance> < file name input> <cert name file> <password> <configuration>\n");
        }
    }

    /**
     * Each call builds its own formatter, so no SimpleDateFormat instance is shared. The pattern
     * used above gives, for example, 9:05:03:042.
     */
    public static String now(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(cal.getTime());
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file takes reads of
     * 1024, 1024 and 452.
     */
    private static void copy(InputStream in, OutputStream out)
    throws IOException {
        byte[] tmp = new byte[1024];
        int i;
        while ((i = in.read(tmp)) > 0) out.write(tmp, 0, i);
    }

    /**
     * Holds the whole file in memory and returns an empty array for an empty file. The finally
     * block closes the stream even when copy throws.
     */
    private static byte[] loadFile(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            copy(in, bout);
            return bout.toByteArray();
        } finally {
            in.close();
         }
    }
}
