/*
 * Static helpers used across the application, in four groups. Velocity rendering evaluates
 * template text against caller properties layered over a shared BASE_CONTEXT of tools, with
 * optional unwrapping of `<pre id="code">` blocks first. Encryption: encode(String) and
 * decode(String) use the static ciphers, which initEncryption must set up from a Blowfish key file
 * before either is called; the File overloads load the key on every call; AES work is passed to
 * AesEncryptionUtils. Parsing and formatting helpers cover delimited lists, key=value maps, URL
 * query strings and case conversion. Report helpers inline CSS and rewrite image sources to cid
 * references; the image files they collect are then attached by attachFiles under the same
 * numbering.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.CompositeMetric;
import com.sl.surveyor.publisher.repgen.AbstractSurveyorReportGenerator;
import com.sl.surveyor.publisher.repgen.AnaInputStreamDataSource;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.tools.generic.AlternatorTool;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.IteratorTool;
import org.apache.velocity.tools.generic.ListTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.RenderTool;
import org.apache.velocity.tools.generic.SortTool;
import org.apache.velocity.tools.generic.ValueParser;

/**
 * Utility class with helper methods ,  encrypt,decrypt
 * 
 */
public class StringUtils {
    private static final Logger logger = Logger.getLogger(StringUtils.class);
    /**
     * Used for key generation, for the shared ciphers and for the File-keyed encode/decode, so
     * text encrypted under one value cannot be decoded after it changes.
     */
    private static final String ENCRYPTION_ALG = "Blowfish";
    /**
     * Group 1 captures the body of a `<pre ... id="code" ...>` block, and DOTALL lets that body
     * span lines. Matching is lazy, so each block ends at its own nearest `</pre>`.
     */
    private static final Pattern FORM_ELEMENTS_REGEX = Pattern.compile("<pre.*?id=\"code\".*?>(.*?)</pre>", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    
    /**
     * Keys are turned into strings with String.valueOf, so a null key becomes "null". The context
     * chains to BASE_CONTEXT, so templates see the shared tools unless props supply the same name.
     * The result is trimmed.
     */
    public static String applyTemplate(VelocityEngine velocityEngine, Map<?,?> props, String loggingName, String templateStr) {
        Writer output = new StringWriter();

        try {
            // convert 'props' map to a 'Map<String,Object>' map
            Map<String,Object> typedProps = new HashMap<String,Object>();
            if(props != null) {
                for(Map.Entry<?,?> entry : props.entrySet())
                    typedProps.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            
            velocityEngine.evaluate(new VelocityContext(typedProps, BASE_CONTEXT), output,loggingName, templateStr);
        } catch (Exception e) {
            String message = "Error while parsing template '" + templateStr + "'" ;
            logger.warn(message, e);
            // Wraps the underlying cause when the exception has one, so the rethrown exception
            // points past the outer wrapper to the first failure.
            RuntimeException rte = new RuntimeException(message, (e.getCause()!=null)?e.getCause():e);
            throw rte;
        }
        
        return output.toString().trim();
    }

    public static String applyTemplate(String template, String templateName, Map<?, ?> props) {
        return applyTemplate(template, templateName, props, true);
    }
    
    /**
     * Unlike the engine overload, this one does not trim its output. On failure only the message
     * text is kept and the original exception is not attached as a cause.
     */
    public static String applyTemplate(String template, String templateName, Map<?, ?> props, boolean removeFormElements) {
        if(template == null || "".equals(template)) return template;
        template = removeFormElements ? removeFormElements(template) : template;
        // Unwrapping can empty the template. For example `<pre id="code"></pre>` becomes "@@@@",
        // then "", which is returned without being evaluated.
        if("".equals(template)) return template;
        
        // convert 'props' map to a 'Map<String,Object>' map
        Map<String,Object> typedProps = new HashMap<String,Object>();
        if(props != null) {
            for(Map.Entry<?,?> entry : props.entrySet())
                typedProps.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        
        VelocityContext context = new VelocityContext(typedProps, BASE_CONTEXT);
        Writer output = new StringWriter();
        String out = "";
        
        try {
            App.getAppVelocityEngine().evaluate(context, output, templateName, template);
            out = output.toString();
        } catch (Exception e) {
            String message = "Error while parsing template '" + template + "'" ;
            throw new RuntimeException(message + ": " + e.getMessage());
        }
        
        return out;
    }
    
    /**
     * The context has no BASE_CONTEXT parent, so tools such as $number and $date are not available
     * here, and no form elements are removed. The error message concatenates the Reader object
     * itself, not the template text.
     */
    public static String applyTemplate(Reader template, String templateName, Map< ?, ?> map) {
        // convert 'props' map to a 'Map<String,Object>' map
        Map<String,Object> typedMap = new HashMap<String,Object>();
        if(map != null) {
            for(Map.Entry<?,?> entry : map.entrySet())
                typedMap.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        
        VelocityContext context = new VelocityContext(typedMap);
        Writer output = new StringWriter();

        try {
            App.getAppVelocityEngine().evaluate(context, output, templateName, template);
        } catch (Exception e) {
            logger.debug("", e);
            String message = "Error while parsing template '" + template + "'" ;
            throw new RuntimeException(message + ": " + e.getMessage());
        }
        
        return output.toString();
    }
    
    public static String removeFormElements(String s) {
        // Two phases: the regex swaps each block for its body between "@@" markers, and the loop
        // then HTML-unescapes each marked span and drops the markers. For example `<pre
        // id="code">a &lt; b</pre>` becomes "@@a &lt; b@@", then "a < b".
        s = FORM_ELEMENTS_REGEX.matcher(s).replaceAll("@@$1@@");  // unwrap <pre id="code"> blocks, then unescape their content
        // Each pass searches again from the start of the text. Any "@@" pair already in the text
        // is handled the same way, and a lone unmatched "@@" ends the loop.
        for(int i=s.indexOf("@@"); i>-1; i = s.indexOf("@@")) {
            int j = s.indexOf("@@", i+2);
            if(j < 0) break;
            String code = s.substring(i+2, j);
            code = StringEscapeUtils.unescapeHtml(code);
            s = s.substring(0, i) + code + s.substring(j+2);
        }
        return s;
    };
    
    /**
     * One context, and one set of tool instances, is shared by every render that chains to it.
     * Names in props override these names, because Velocity looks in the outer context before the
     * inner one.
     */
    private static final VelocityContext BASE_CONTEXT = new VelocityContext();
    static {
        BASE_CONTEXT.put("number",    new NumberTool());
        BASE_CONTEXT.put("date",      new DateTool());
        BASE_CONTEXT.put("math",      new MathTool());
        BASE_CONTEXT.put("render",    new RenderTool());
        BASE_CONTEXT.put("esc",       new EscapeTool());
        BASE_CONTEXT.put("alternator",new AlternatorTool());
        BASE_CONTEXT.put("parser",    new ValueParser());
        BASE_CONTEXT.put("listtool",  new ListTool());
        BASE_CONTEXT.put("sorter",    new SortTool());
        BASE_CONTEXT.put("mill",      new IteratorTool());
        BASE_CONTEXT.put("groupapi",  new GroupQueryUtils());
        BASE_CONTEXT.put("composite", new CompositeMetric());
    }
    
    /**
     * Builds a new tool on each call, using the scheme and port from config and a fixed page path.
     * If the host name cannot be resolved, it falls back to "localhost" after logging a warning.
     */
    public static SurveyorLinkTool buildLinkTool() {
        SurveyorLinkTool linkTool = new SurveyorLinkTool();
        linkTool.setXHTML(false);
        
        Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
        linkTool.setScheme(protocolAndPort.getFirst());
        linkTool.setPort(protocolAndPort.getSecond());
        
        linkTool.setPath("/surveyor/index.zul");
        
        String hostName;
        try {
            hostName = App.getConfig().getHostName();
        } catch (UnknownHostException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
            hostName="localhost";
        }
        linkTool.setHost(hostName);
        return linkTool;
    }

    /**
     * Escapes one character at a time in a single pass, so the entities it writes are never
     * escaped again; newlines become `<br/>`. For example "a<b\n" becomes "a&lt;b<br/>". Empty
     * text returns "", and null makes StringCharacterIterator throw NullPointerException.
     */
    public static String toHtml(String text){
        StringBuffer result = new StringBuffer();
        StringCharacterIterator iterator = new StringCharacterIterator(text);
        for (char character = iterator.current();
                character != CharacterIterator.DONE;
                character = iterator.next()) {
          if (character == '<') 
            result.append("&lt;");
          else if (character == '>') 
            result.append("&gt;");
          else if (character == '\"') 
            result.append("&quot;");
          else if (character == '\'') 
              result.append("&#039;");
          else if (character == '\\') 
            result.append("&#092;");
          else if (character == '&') 
            result.append("&amp;");
          else if (character == '\n') 
            result.append("<br/>");
          else 
            result.append(character);
        }
        return result.toString();
      }

    /**
     * Case-sensitive replace-all. Each search resumes after the text just inserted, so a
     * replacement that contains sFind is not replaced again. For example
     * strReplace("aaa","a","aa") gives "aaaaaa" after three passes starting at 0, 2 and 4.
     */
    public static String strReplace(String sText, String sFind, String sReplace) {
        int nFindPos = sText.indexOf(sFind);
        if (nFindPos != -1) {
          String sBefore = "";
          String sAfter  = "";
          while (nFindPos != -1) {
            try    { sBefore = sText.substring(0, nFindPos);             } 
            catch (StringIndexOutOfBoundsException e) {        sBefore = "";   }
            try    { sAfter = sText.substring(nFindPos + sFind.length()); } 
            catch (StringIndexOutOfBoundsException e) {  sAfter = "";   }
            sText = sBefore + sReplace + sAfter;
            int nSearchFrom = sBefore.length() + sReplace.length();
            nFindPos = sText.indexOf(sFind, nSearchFrom);
          }
        } 
        return sText;
      }
    /**
     * An empty or null findStr is rejected. When insensitive is set, only the searched copy is
     * lowercased and findStr is used as given, so findStr only matches if it is written in
     * lowercase. For example ("Foo foo","foo","x",true) gives "x x", with untouched text copied
     * from origStr.
     */
    public static String strReplace(String origStr, String findStr, String replaceStr, boolean insensitive) { 
        // Parameter error checking. 
        if ((findStr == null) || (findStr.equals(""))) { 
            throw new IllegalArgumentException("findStr must have content."); 
        } 

        StringBuffer result = new StringBuffer(); 
        String searchStr = origStr; 
        
        if (insensitive) 
            searchStr = searchStr.toLowerCase(); 

        int startIdx = 0; 
        int idxOld = 0; 
        while ((idxOld = searchStr.indexOf(findStr, startIdx)) >= 0) { 
            // Grab the part of the original string since the last replacement. 
            result.append(origStr.substring(startIdx, idxOld)); 
            // Then, append in the replacement for the search string. 
            result.append(replaceStr); 

            // Advance idx for next pass. 
            startIdx = idxOld + findStr.length(); 
        } 

        // Capture the last of the original string. 
        result.append(origStr.substring(startIdx)); 

        return result.toString(); 
    }

    /**
     * Encrypt the given String using AES
     * @param plainText  String to be encrypted
     * @return      Encrypted String
     * @throws Exception 
     */
    public static String encryptUsingAes(final String plainText) throws Exception {
        String cipherText = AesEncryptionUtils.encrypt(plainText);
        return cipherText;
    }

    /**
     * Accepts stored values with or without an "ENC:" marker, so both forms decrypt the same way.
     * Null is passed to decrypt unchanged.
     */
    public static String decryptUsingAes(String encryptedText) throws Exception  {
        // Strip an optional "ENC:" prefix before decrypting.
        if (encryptedText != null && encryptedText.startsWith("ENC:")) {
            encryptedText = encryptedText.substring(4);
        }

        return AesEncryptionUtils.decrypt(encryptedText);
    }

    /**
     * Null until initEncryption succeeds. Every call to encode(String) and decode(String) shares
     * these two instances.
     */
    static Cipher enCipher;
    static Cipher deCipher;

    /**
     * Turns the text into UTF-8 bytes, encrypts them with the shared cipher and returns Base64.
     * Padding and block-size failures give "" instead of an exception. A null enCipher throws
     * NullPointerException, which is not caught.
     */
    public static String encode(String s) {
        try {
            byte[] utf8 = s.getBytes("UTF8");
            byte[] enc = enCipher.doFinal(utf8);
            //next line uses base64 from org.apache.commons.codec.binary
            return Base64.encodeBase64String(enc);
        }
        catch (IOException | BadPaddingException | IllegalBlockSizeException e) 
        {
            return "";
        }
    }


    /**
     * The reverse of encode(String): Base64 to bytes, decrypted with the shared cipher, read as
     * UTF-8. Every failure reaches the caller.
     */
    public static String decode(String s) throws Exception {
            byte[] dec = Base64.decodeBase64(s);
            byte[] utf8 = deCipher.doFinal(dec);
            return new String(utf8, "UTF8");
    }
    
    /**
     * On the first run it generates a key and writes it as a serialized SecretKeySpec to the key
     * file in appDir. Later runs read that file back, so text encoded before a restart can still
     * be decoded while the file is kept. Any failure is only logged, which can leave one or both
     * ciphers unset.
     */
    public static void initEncryption(File appDir) {
        String alg = ENCRYPTION_ALG;
        String KEY_FILE_NAME = ".inf";
        
        try {
            File keyFile = new File(appDir, KEY_FILE_NAME);
            SecretKeySpec skeySpec;

            if (!keyFile.exists()) {
                KeyGenerator keygen = KeyGenerator.getInstance(alg);
                SecretKey desKey = keygen.generateKey();
                skeySpec = new SecretKeySpec(desKey.getEncoded(), alg);

                ObjectOutputStream keyOut = new ObjectOutputStream(new FileOutputStream(keyFile));
                keyOut.writeObject(skeySpec);
                keyOut.close();
            }
            else {
                skeySpec = loadKey(keyFile);
            }
            
            // Both ciphers come from the same key spec and use the algorithm's default mode and
            // padding, so encode and decode stay inverse to each other.
            deCipher = Cipher.getInstance(alg);
            deCipher.init(Cipher.DECRYPT_MODE, skeySpec);
            enCipher = Cipher.getInstance(alg);
            enCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
        } catch (Exception e) {
            logger.warn("", e);
        }
    }
    
    /**
     * Loads the key from f and creates a new Cipher on each call, so it does not depend on
     * initEncryption and can use any key file written the same way. It pairs with encode(String,
     * File).
     */
    public static String decode(String s, File f) throws Exception {
        SecretKeySpec key = loadKey(f);

            Cipher dec = Cipher.getInstance(ENCRYPTION_ALG);
            dec.init(Cipher.DECRYPT_MODE, key);

            byte[] bytes = Base64.decodeBase64(s);
            byte[] utf8 = dec.doFinal(bytes);

            return new String(utf8, "UTF8");

    }

    /**
     * The inverse of decode(String, File): the text as UTF-8 is encrypted with a key read from f,
     * and the result is Base64.
     */
    public static String encode(String s, File f) throws Exception {
        SecretKeySpec key = loadKey(f);

            Cipher ciph = Cipher.getInstance(ENCRYPTION_ALG);
            ciph.init(Cipher.ENCRYPT_MODE, key);

            byte[] utf8 = s.getBytes("UTF8");

            byte[] enc = ciph.doFinal(utf8);

            return Base64.encodeBase64String(enc);

    }

    /**
     * Reads exactly one serialized object from the file. Anything other than a SecretKeySpec fails
     * the cast with ClassCastException.
     */
    private static SecretKeySpec loadKey(File keyFile) throws IOException, FileNotFoundException,
            ClassNotFoundException {
        LookAheadObjectInputStream keyIn = new LookAheadObjectInputStream(new FileInputStream(keyFile));
        SecretKeySpec skeySpec = (SecretKeySpec) keyIn.readObject();
        keyIn.close();
        return skeySpec;
    }
    
    public static String[] parseNamedList(String list) {
        return parseNamedList(list, ",");
    }
    
    /**
     * The delimiter is searched as a literal but split as a regular expression, so it must mean
     * the same in both. Blank input gives an empty array, and null input throws
     * NullPointerException from trim. Entries are not trimmed, and split drops trailing empty
     * entries: "a,b," gives ["a","b"]. A split error is swallowed and gives an empty result.
     */
    public static String[] parseNamedList(String list, String delimiter) {
        List<String> ret = new ArrayList<String>();
        
        if(list.trim().length()>0) {
            try {
                if(list.indexOf(delimiter)>=0) {
                    String entries[] = list.split(delimiter);
                    for(int i=0; i<entries.length; i++)
                        ret.add(entries[i]);
                } else {
                    ret.add(list);
                }
            } catch (Exception e) {}
        }
        
        return ret.toArray(new String[ret.size()]);
    }
    
    /**
     * The same splitting as parseNamedList, with each entry rendered by applyTemplate, including
     * the form-element unwrapping. A render failure is swallowed, so the result holds only the
     * entries finished before it.
     */
    public static String[] parseNamedListAndApplyTemplate(String list, String delimiter, String templateName, Map<?,?> props) {
        List<String> ret = new ArrayList<String>();
        if(list.trim().length()>0) {
            try {
                if(list.indexOf(delimiter)>=0) {
                    String entries[] = list.split(delimiter);
                    for(int i=0; i<entries.length; i++) {
                        String tempVal = applyTemplate(entries[i], templateName, props);
                        ret.add(tempVal);
                    }
                } else {
                    String tempVal = applyTemplate(list, templateName, props);
                    ret.add(tempVal);
                }
            } catch (Exception e) {}
        }
        
        return ret.toArray(new String[ret.size()]);
    }
    
    public static Map<String,String> parseToMap(String[] pairStrs, int start, boolean allowNullValues) {
        return parseToMap(pairStrs, start, pairStrs.length, allowNullValues);
    }
        
    /**
     * Each item is split at its first "=" only, so "a=b=c" maps a to "b=c". An item with no "=" is
     * kept with a null value only when allowNullValues is set. LinkedHashMap keeps insertion
     * order, and a repeated key overwrites the value but keeps its first position.
     */
    public static Map<String,String> parseToMap(String[] pairStrs, int start, int end, boolean allowNullValues) {
        Map<String,String> ret = new LinkedHashMap<String,String>();
        for(int i=start; i<end; i++) {
            String keyAndValue[] = pairStrs[i].split("=", 2);
            if(keyAndValue.length==2) {
                ret.put(keyAndValue[0], keyAndValue[1]);
            } else if(keyAndValue.length==1&&allowNullValues) {
                ret.put(keyAndValue[0], null);
            }
        }
        return ret;
    }
    
    public static Map<String,String> parseToMap(String keyValStr, boolean allowNullValues) {
        // Null or blank input gives the immutable empty map. Otherwise items are split on commas
        // and are not trimmed.
        return StringUtils.isEmpty(keyValStr) ? Collections.<String, String> emptyMap() : StringUtils.parseToMap(keyValStr.split(","), 0, allowNullValues);
    }
    
    public static Map<String,String> parseToCleanMap(String keyValStr, boolean allowNullValues) {
        // Always parses with null values disallowed, so every value can be trimmed without a null
        // check. Keys are trimmed and lowercased into an unordered HashMap, so keys that differ
        // only in case or spacing collapse and the last one wins.
        Map<String, String> map = parseToMap(keyValStr, false); //keys cannot be null
        Map<String,String> cleanMap = new HashMap<>();
        for(Map.Entry<String, String>entry: map.entrySet()) {
            cleanMap.put(entry.getKey().trim().toLowerCase(), entry.getValue().trim());
        }
        return cleanMap;
    }

    /**
     * Expects the input to start with a single quote, and collects each quoted value. For example
     * "'a','b'" finds the closing quote at 2 and adds "a", then moves to the next opening quote,
     * leaving "'b'", and adds "b". Text between a closing quote and the next opening quote is
     * skipped, and there is no escape for embedded quotes.
     */
    public static List<String> parseQCSV(String csvstr)
    {
        List<String> l = new ArrayList<String>();
        if(csvstr!=null)
        {
            int quote = csvstr.indexOf("'",1);
            while(quote>=1)
            {
                l.add(csvstr.substring(1,quote));
                int nextquote = csvstr.indexOf("'",quote+1);
                if(nextquote>=0)
                {
                    csvstr = csvstr.substring(nextquote);
                    quote = csvstr.indexOf("'",1);
                }
                else
                {
                    quote=-1;
                }
            }
        }
        return l;
    }
    
    public static String properCase(String s) {
        // An empty string throws StringIndexOutOfBoundsException at substring(0,1).
        return s.substring(0,1).toUpperCase() + s.substring(1);
    }
    
    /**
     * Replaces word operators only when there is exactly one space on each side and the word is
     * all upper or all lower case, so "And" is left alone. For example "a GT 1 and b lt 2" becomes
     * "a > 1 && b < 2". None of the patterns contain regex metacharacters.
     */
    public static String replaceConditionChars(String cond) {
        cond = cond.replaceAll(" AND ", " && ");
        cond = cond.replaceAll(" and ", " && ");
        cond = cond.replaceAll(" OR ", " || ");
        cond = cond.replaceAll(" or ", " || ");
        cond = cond.replaceAll(" LT ", " < ");
        cond = cond.replaceAll(" lt ", " < ");
        cond = cond.replaceAll(" GT ", " > ");
        cond = cond.replaceAll(" gt ", " > ");
        cond = cond.replaceAll(" LE ", " <= ");
        cond = cond.replaceAll(" le ", " <= ");
        cond = cond.replaceAll(" GE ", " >= ");
        cond = cond.replaceAll(" ge ", " >= ");
        cond = cond.replaceAll(" EQ ", " == ");
        cond = cond.replaceAll(" eq ", " == ");
        return cond;
    }
    
    public static String escapeXML(String in) {
        return toHtml(in);
    }

    public static String trim(String string) {
        return string != null ? string.trim() : string;
    }
    
    /**
     * Returns -1 for null so that isEmpty can treat null like an empty string with one comparison.
     */
    public static int length(String string) {
        return string != null ? string.length() : -1;
    }
    
    /**
     * True for null, for "" and for strings that are only whitespace.
     */
    public static boolean isEmpty(String string) {
        return length(string) < 1 || string.trim().length() == 0;
    }
    
    /**
     * Null entries are skipped. Every kept value gets a trailing comma, and the last character is
     * then cut off to remove the final one.
     */
    public static String toString(String[] vals) {
        if(vals!=null&&vals.length>0) {    
            StringBuilder params = new StringBuilder();
            for(String val : vals) {
                if(val!=null) {
                    params.append(val).append(',');
                }
            }
            return params.substring(0, params.length()-1);
        } else {
            return "";
        }
    }
    
    /**
     * Same as the array version, except that the cut removes the whole length of the final
     * separator.
     */
    public static String toString(Collection<?> vals, String separator) {
        if(vals != null && !vals.isEmpty()) {    
            StringBuilder params = new StringBuilder();
            for(Object val : vals) {
                if(val!=null) {
                    params.append(val).append(separator);
                }
            }
            return params.substring(0, params.length()-separator.length());
        } else {
            return "";
        }
    }
    
    public static String toString(Object obj) {
        return obj != null ? obj.toString() : "";
    }
            
    /**
     * Entries appear as key=value pairs joined by commas, in the map's iteration order. A null key
     * or value prints as "null".
     */
    public static <K,V> String toString(Map<K, V> map) {
        if (map == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<K, V> entry = iter.next();
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            if (iter.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }
    
    //Encode in Quoted_printable
    public static String encodeTextboxString(String bigStr){    
        // Returns null when UTF-8 encoding fails. The failure is only logged.
        String s=null;    
        QuotedPrintableCodec qpcodec = new QuotedPrintableCodec();
        try {
            s = qpcodec.encode(bigStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("", e);
        }
        return s;
        }    
    
    /**
     * Returns null when the input is not valid quoted-printable or UTF-8 is unsupported, so
     * callers must allow for null.
     */
    public static String decodeTextboxString(String bigStr){
        String s=null;    
        QuotedPrintableCodec qpcodec = new QuotedPrintableCodec();
        try {
            s = qpcodec.decode(bigStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("", e);
        } catch (DecoderException e) {
            logger.error("Error decoding String: " + e.getMessage());
            logger.debug("", e);
        }    
        return s;        
    }
    
    /**
     * Mirrors a compass word: east and west are swapped on the horizontal axis, north and south
     * otherwise. Only the first word found is changed, but in every place it occurs, so
     * "northeast" flipped horizontally becomes "northwest" and "east-west" becomes "west-west".
     */
    public static String flipAnnotation(String orientation, boolean horizontalAxis) {
        if(horizontalAxis) {
            if(orientation.contains("east")) {
                return orientation.replace("east", "west");
            } else if(orientation.contains("west")) {
                return orientation.replace("west", "east");
            } else {
                return orientation;
            }
        } else {
            if(orientation.contains("north")) {
                return orientation.replace("north", "south");
            } else if(orientation.contains("south")) {
                return orientation.replace("south", "north");
            } else {
                return orientation;
            }
        }
    }
    
    /**
     * Uses form encoding, so a space becomes "+" and "/" becomes "%2F". Returns null if UTF-8 is
     * unsupported.
     */
    public static String encodePath(String path) {
        String s = null;
        try {
            s = URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("", e);
        }
        return s;
    }
    
    /**
     * The inverse of encodePath: "+" becomes a space. A malformed % escape makes URLDecoder throw
     * IllegalArgumentException, which is not caught.
     */
    public static String decodePath(String path) {
        String s = null;
        try {
            s = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("Cannot URLDecode decode: "+path +" "+e.getMessage());
        		}
        return s;
    }
    
    public static String capitalize(String id) {
        return org.apache.commons.lang.StringUtils.capitalize(id);
    }
    
    /**
     * Splits at changes in character type, for example "parseXMLFile" into ["parse","XML","File"],
     * which becomes "parse-xml-file". Null or empty input gives "". The buffer size allows one
     * separator per word.
     */
    public static String camelCaseToHyphenated(String camelCase) {
        String[] words = org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(camelCase);
        if(words==null || words.length==0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(camelCase.length()+words.length);
            sb.append(words[0].toLowerCase());
            for(int i=1; i<words.length; i++) {
                sb.append('-').append(words[i].toLowerCase());
            }
            return sb.toString();
        }
    }
    
    /**
     * The same split as camelCaseToHyphenated, but words are uppercased and joined with
     * underscores, so "myFieldName" becomes "MY_FIELD_NAME".
     */
    public static String camelCaseToUnderscored(String camelCase) {
        String[] words = org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(camelCase);
        if(words==null || words.length==0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(camelCase.length()+words.length);
            sb.append(words[0].toUpperCase());
            for(int i=1; i<words.length; i++) {
                sb.append('_').append(words[i].toUpperCase());
            }
            return sb.toString();
        }
    }
    
    /**
     * Drops the underscores and lowercases everything without camel-casing, so "MY_FIELD" becomes
     * "myfield". Null gives "".
     */
    public static String underscoredToLowerCase(String underscored) {
        if (underscored == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(underscored.length());
            String[] strings = underscored.split("_");
            for (String str : strings) {
                sb.append(str.toLowerCase());
            }
            return sb.toString();
        }
    }
    
    /**
     * Pairs are split before URL decoding, so a value with a raw "=" or a missing value is
     * skipped, while an encoded %3D survives. A repeated key keeps its last value, and null input
     * throws NullPointerException.
     */
    public static Map<String, String> getURLInputParam(String input, boolean logWarning) {
        Map<String, String> params = new HashMap<String, String>();
        for (String s : input.split("&")) {
            String keyVal[] = s.split("=");
            if (keyVal.length != 2) {
                if (logWarning) {
                    logger.warn("Skipping URL input key: \"" + keyVal[0] + "\" - No value exists");
                }
            } else {
                try {
                    String key = URLDecoder.decode(keyVal[0], "UTF-8");
                    String val = URLDecoder.decode(keyVal[1], "UTF-8");

                    // strip the first matching object type path prefix
                    if (key.startsWith("object") || key.startsWith("metric") || key.startsWith("object-metric")) {
                        for (ObjectType t : App.getData().getObjectTypes()) {
                            String prefix = t.getPath() + ":";
                            if (val.startsWith(prefix)) {
                                val = val.substring(prefix.length());
                                break;
                            }
                        }
                    }
                    // After that, the leading "/" is dropped, later slashes become dots and colons
                    // become underscores. For example "/a/b:c", with no type prefix matched,
                    // becomes "a.b_c".
                    val = val.replaceFirst("/", "");
                    val = val.replace("/", ".");
                    key = key.replace("@", "_");
                    params.put(key, val.replaceAll(":", "_"));
                } catch (UnsupportedEncodingException e) {
                    logger.warn(e.getMessage());
                    logger.debug("", e);
                }
            }
        }
        // Copies summary-type into point-size only when the query did not set point-size itself.
        if (params.containsKey("summary-type") && !params.containsKey("point-size")) {
            params.put("point-size", params.get("summary-type"));
        }
        return params;
    }

    /**
     * Any amount other than 1, including 0 and negatives, takes the plural form: ("class",2) gives
     * "2 classes" and ("host",0) gives "0 hosts".
     */
    public static String getNumberedAmount(String name, int amount) {
        if(amount!=1) {
            // Special case if name ends with s -> pluralize with "es"
            if(name.endsWith("s")) {
                return amount + " " + name + "es";
            } else {
                return amount + " " + name + "s";
            }
        } else {
            return amount + " " + name;
        }
    }
    
    public static boolean isEmail(String destination) {
        if(isEmpty(destination)) { return false; }
        
        EmailValidator validator = EmailValidator.getInstance();
        // Every semicolon-separated part must pass the validator. Parts are not trimmed, and a
        // trailing ";" adds no empty part because split drops it.
        for(String address : destination.split(";") ) {
            if(!validator.isValid(address)) {
                return false;
            }
        }
        return true;
    }
    
    public static String truncateQueryString(String inputStr, int maxLength) {
        if( inputStr == null )
            return null;
        
        // Cuts at the last "&" within the first maxLength characters, which drops the partial
        // parameter and the "&" itself. For example "a=1&b=2&c=3" with a maxLength of 6 finds "&"
        // at 3 and gives "a=1". If there is no "&" in range, the string is returned longer than
        // maxLength.
        if (inputStr.length() > maxLength) {
            int index = inputStr.lastIndexOf('&', maxLength - 1);
            logger.warn("Truncating input string from " + inputStr.length() + " to at most " + maxLength + " characters; values omitted.");
            if( index >= 0) {
                inputStr = inputStr.substring(0, index);
            }
        }
        return inputStr;
    }
    
    // '$' is never allowed; characters listed in 'allowed' skip the Java identifier checks
    public static void validateIdentifier(String s, String allowed) throws Exception {
        if(s.contains("$")) {
            throw new Exception("'$' characters are not allowed");
        }
        
        // Characters in allowed skip both identifier checks, at any position. For example "a-b"
        // passes with "-" allowed, while "1-a" fails because '1' cannot start an ID. An empty
        // string always passes.
        for(int i=0; i<s.length(); i++) {
            if(!allowed.contains(s.charAt(i)+"")) {
                if(i==0&&!Character.isJavaIdentifierStart(s.charAt(i))) {
                    throw new Exception("'"+s.charAt(i)+"' cannot start an ID");
                } else if(!Character.isJavaIdentifierPart(s.charAt(i))) {
                    throw new Exception("'"+s.charAt(i)+"' is not allowed");
                }
            }
        }
    }
    
    /**
     * Check for illegal characters in a filename and replace them with _
     * eg. /?<>\:*|"
     * 
     * @param orig
     * @param isDir keep path separators and a leading drive letter
     * @return 
     */
    public static String replaceSpecialCharForFilename(String orig, boolean isDir) {
        String ret = "";
        
        // Spaces are replaced as well as the listed reserved characters.
        ret = orig.replace(' ', '_');
        ret = ret.replace('"', '_');
        ret = ret.replace('<', '_');
        ret = ret.replace('>', '_');
        ret = ret.replace('|', '_');
        ret = ret.replace('?', '_');
        ret = ret.replace('*', '_');

        if(!isDir) {
            ret = ret.replace(':', '_');
            ret = ret.replace('/', '_');
            ret = ret.replace('\\', '_');
        } else {
            // Keeps a leading drive prefix only when it is followed by a backslash. For example
            // "C:\My Dir:x" becomes "C:\My_Dir_x", while "C:/x" has its colon replaced.
            if(ret.startsWith(":\\", 1)) {
                String front = ret.substring(0, 2);
                String back = ret.substring(2).replace(':', '_');
                ret = front + back;
            } else {
                ret = ret.replace(':', '_');
            }
        }
        
        ret = ret.replace('#', '_');
        
        return ret;
    }
    
    public static String truncate(String input, int maxLength){
        // A shortened result is exactly maxLength long, including the "...": ("abcdefgh",6) gives
        // "abc...". Shortening with a maxLength below 3 makes substring throw.
        return (input!=null&&input.length() > maxLength)?input.substring(0, maxLength - 3) + "...":input;
    }
    
    public static String embedCSSIntoHtml(String html) throws IOException {
        // Only the file name from group 1 is looked up, in the web root, so directory parts of the
        // reference are ignored. An empty CSS file removes the match. A missing file leaves the
        // match as it is, because appendReplacement is skipped and later appends copy the text it
        // covers.
        Matcher m = AbstractSurveyorReportGenerator.FULLCSS_PATTERN.matcher(html);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            File cssFile = new File(m.group(1));
            File input = new File(App.getWebRoot(), cssFile.getName());
            if(input.isFile()) {
                String loadFromFile = FileUtils.loadFromFile(input);
                String styleStr = "";
                if(loadFromFile.trim().length()>0) {
                    styleStr = "<style>" + loadFromFile + "</style>";
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(styleStr));
            } else {
                logger.debug("Unable to find CSS file " + input.getPath());
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }


    /**
     * Chart images served through DisplayChart are looked up in the temp directory and all other
     * images in the web root. The whole match is replaced with src='cid:imageN'. Each distinct
     * path is added to images once, and numbers start at 0 on every call, so N equals the list
     * position only if images starts empty.
     */
    public static String replaceImages(String origText, List<File> images) throws IOException {
        Matcher m = AbstractSurveyorReportGenerator.IMAGE_PATTERN_WITH_SPACES.matcher(origText);
        StringBuffer sb = new StringBuffer();
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        int index = 0;
        Map<String,String> imgMap = new HashMap<String,String>();
        while(m.find()) {
            String imagePath = m.group(2);
            if(!imgMap.containsKey(imagePath)) {
                File input;
                File baseDir;
                if(imagePath.startsWith("servlet/DisplayChart?filename=")) {
                    baseDir = tmpDir;
                    input = new File(tmpDir, imagePath.substring("servlet/DisplayChart?filename=".length()));
                } else {
                    baseDir = new File(App.getWebRoot(), ".");
                    input = new File(App.getWebRoot(), imagePath);
                }

                // A path that resolves outside its base directory, or that is not a regular file,
                // is left as it is in the text. A later occurrence of the same path is tried
                // again, because nothing was stored for it.
                if(isWithinDir(baseDir, input) && input.isFile()) {
                    images.add(input);
                    String replacement = "src='cid:image"+index+"'";
                    m.appendReplacement(sb, replacement);
                    imgMap.put(imagePath, replacement );

                    index++;
                } else {
                    logger.debug("Unable to find image file " + input.getPath());
                }
            } else {
                // A repeated path reuses the cid from its first match, so each file is attached
                // only once.
                m.appendReplacement(sb, imgMap.get(imagePath));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The added separator
     * stops "/web2/x" from counting as inside "/web", and the base directory itself does not count
     * as inside.
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    /**
     * Content IDs are attachPrefix plus the list index, inside angle brackets. With the prefix
     * "image" and the list filled by replaceImages, part i answers to "cid:imageI" in the
     * rewritten HTML. Every part gets the same content type, and a FileInputStream is opened for
     * each file.
     */
    public static void attachFiles(List<File> files, String attachPrefix, String contentType, Multipart multipart) throws IOException, FileNotFoundException, MessagingException {
        for(int i=0; i<files.size(); i++) {
            File file = files.get(i);
            String cid = attachPrefix+i;
            DataSource streamDatasource = new AnaInputStreamDataSource(new FileInputStream(file), cid, contentType);

            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setDataHandler(new DataHandler(streamDatasource));
            mimeBodyPart.setContentID("<" + cid + ">");

            multipart.addBodyPart(mimeBodyPart);
        }
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
}
