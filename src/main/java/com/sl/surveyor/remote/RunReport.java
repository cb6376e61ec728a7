package com.sl.surveyor.remote;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>RunReport is used to perform login and then run a report on a remote server.</p>
 * <p>It normally requires four HTTP interactions with the server, which require knowledge
 * of the Surveyor URL structure.</p>
 * <p>The first is to capture a valid JSESSIONID cookie to be used for all subsequent requests.</p>
 * <p>The second request is to POST the username and password for login.</p>
 * <p>The third request is to return a valid index.jsp page after performing login.</p>
 * <p>The fourth and final request is the actual request to run the report, using the
 * category, view, and any supplied arguments.</p>
 *
 */
public class RunReport
{
    // Command-line settings

    private String server      = null;
    private int    port        = 0;
    private String password    = null;
    private String category    = null;
    private String view        = null;
    private String arguments   = "";

    private String protocol    = "https";
    private String user        = null;
    private boolean verbose    = false;

    // The following argument map is used to store the parsed name=value arguments

    private Map<String,String> argumentsMap = new HashMap<String, String>();

    /**
     * <p>Utility method to parse the arguments and updates the argument map.</p>
     */
    private boolean parseArguments()
    {
        boolean status = true;

        if (null != arguments && !arguments.isEmpty())
        {
            String pairs[] = arguments.split(";");

            for (String pair : pairs)
            {
                String nameValue[] = pair.split("=", 2);

                if (nameValue.length != 2)
                {
                    System.err.println("Invalid name=value argument: \"" + pair + "\"");
                    status = false;
                }
                else
                {
                    argumentsMap.put(nameValue[0], nameValue[1]);
                }
            }
        }

        return status;
    }

    /*
     * <p>Utility method used to parse the command-line arguments and return true
     * if all required arguments are supplied and options are valid.</p>
     */
    private boolean parseCommandLine(String[] args)
    {
        int i;

        for (i = 0; i < args.length; i++)
        {
            String arg = args[i];

            if ("--server".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --server command-line argument");
                    break;
                }
                server = args[++i];
            }

            else  if ("--port".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    // Cannot perform validation yet so simply stop the loop for now
                    System.err.println("\nMissing --port command-line argument");
                    break;
                }
                String portNumber = args[++i];

                try
                {
                    port = Integer.parseInt(portNumber);

                    if (port <= 0)
                    {
                        System.err.println("\nInvalid port number: " + portNumber);
                        break;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    System.err.println("\nInvalid port number: " + portNumber);
                    break;
                }
            }

            else if ("--user".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --user command-line argument");
                    break;
                }
                user = args[++i];
            }

            else if ("--password".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --password command-line argument");
                    break;
                }
                password = args[++i];
            }

            else if ("--category".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --category command-line argument");
                    break;
                }
                category = args[++i];
            }

            else if ("--view".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --view command-line argument");
                    break;
                }
                view = args[++i];
            }

            else if ("--arguments".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --arguments command-line argument");
                    break;
                }
                arguments = args[++i];
            }

            else if ("--http".equalsIgnoreCase(arg))
            {
                protocol = "http";
            }

            else if ("--verbose".equalsIgnoreCase(arg))
            {
                verbose = true;
            }

            else
            {
                System.err.println("\nUnknown argument: " + arg);
                break;
            }
        }

        boolean status = false;

        if (i == args.length)
        {
            // This means the command-line was fully parsed
            // now check the values for the required options

            status = (null != server && port > 0 && null != password && null != category && null != view);

            if (status)
            {
                if (null == user)
                {
                    user = password;
                }

                // Preprocess any supplied arguments

                status = parseArguments();
            }
            else
            {
                String missingArg= "";

                if (null == server) {
                    missingArg = "--server";
                }
                else if (0 == port) {
                    missingArg = "--port";
                }
                else if (null == password) {
                    missingArg = "--password";
                }
                else if (null == category) {
                    missingArg = "--category";
                }
                else if (null == view) {
                    missingArg = "--view";
                }

                System.err.println("\nMissing " + missingArg + " command-line argument");
            }
        }

        return status;
    }

    private void displayCommandLine()
    {
        System.out.println("usage : RunReport --server <host> --port <port>");
        System.out.println("                  [--user <name>] --password <password>");
        System.out.println("                  --category <category> --view <view>");
        System.out.println("                  [--arguments <arg-string>] [--http] [--verbose]\n");
        System.out.println("        The <password> will be used for the user <name> when missing");
        System.out.println("        The <arg-string> should be a semicolon-separated list of name=value pairs");
        System.out.println("        All requests default to HTTPS unless overridden with --http flag");
        System.out.println("        Verbose output is disabled unless overridden with --verbose flag");
    }

    private void logCommandLineOptions()
    {
        if (verbose)
        {
            System.out.println("\nCommand-Line Options");
            System.out.println("--------------------");
            System.out.println("Protocol  : \"" + protocol + "\"");
            System.out.println("Server    : \"" + server + "\"");
            System.out.println("Port      : \"" + port + "\"");
            System.out.println("User      : \"" + user + "\"");
            System.out.println("Password  : \"" + redactPassword(password) + "\"");
            System.out.println("Category  : \"" + category + "\"");
            System.out.println("View      : \"" + view + "\"");
            System.out.println("Arguments : \"" + arguments + "\"");
        }
    }

    /*
     * <p>Utility method used to return a redacted password for display purposes.</p>
     */
    static String redactPassword(String password)
    {
        return (password != null && password.length() != 0 ? "<redacted>" : "<not supplied>");
    }

    private String buildInitialConnectionURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.jsp";

        if (verbose)
        {
            System.out.println("\nInitial Connection: " + url);
        }

        return url;
    }

    private String getJSessionId(Map<String, List<String>> headerFields)
    {
        String jSessionIdValue = null;

        String jSessionIdStr = "JSESSIONID=";
        int jSessionIdStrLen = jSessionIdStr.length();

        for (String key : headerFields.keySet())
        {
            if (null != key && "Set-Cookie".equalsIgnoreCase(key))
            {
                List<String> values = headerFields.get(key);

                for (String value : values)
                {
                    int startIndex = value.indexOf(jSessionIdStr);

                    if (startIndex >= 0)
                    {
                        startIndex += jSessionIdStrLen;

                        int endIndex = value.indexOf(';', startIndex);

                        // The cookie may have no attributes after its value
                        if (endIndex < 0)
                        {
                            endIndex = value.length();
                        }

                        jSessionIdValue = value.substring(startIndex, endIndex);
                    }
                }
            }
        }

        return jSessionIdValue;
    }

    private String performInitialConnection() throws Exception
    {
        // Build the URL string

        String initConnUrl = buildInitialConnectionURLString();

        // Use the system HttpURLConnection support (or wrapper for HttpsURLConnection)

        URL obj = new URL(initConnUrl);

        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        // Set up the connection to send a simple GET request

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "keep-alive");

        // Send the request and get the response code back

        int responseCode = connection.getResponseCode();

        System.out.println("Initial Connection Response: " + responseCode);

        // Now read the JSESSIONID cookie from the returned headers

        String jSessionIdValue = getJSessionId(connection.getHeaderFields());

        connection.disconnect();

        if (verbose)
        {
            System.out.println("Initial Connection: Disconnected");
        }

        // Check for a missing JSESSIONID value (compare against null)

        if (null == jSessionIdValue)
        {
            throw new Exception("Unable to determine JSESSIONID cookie from initial request.");
        }

        if (verbose)
        {
            System.out.println("JSESSIONID=" + "\"" + jSessionIdValue + "\"");
        }

        return jSessionIdValue;
    }

    private String buildLoginRequestURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/j_security_check";

        if (verbose)
        {
            System.out.println("\nLogin Request: " + url);
        }

        return url;
    }

    private String performLoginRequest(String jSessionIdValue) throws Exception
    {
        // Build the URL string for the request

        String url = buildLoginRequestURLString();

        // Use the system HttpURLConnection support (or wrapper for HttpsURLConnection)

        URL obj = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        // Set up the connection to send a form-encoded POST request

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        String body = "j_username=" + encodeParameter(user) + "&j_password=" + encodeParameter(password);

        if (verbose)
        {
            System.out.println("Login Request Body: j_username=" + encodeParameter(user) + "&j_password=" + redactPassword(password));
            System.out.println("Using JSESSIONID=" + "\"" + jSessionIdValue + "\"");
        }

        connection.setDoOutput(true);

        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        int bodyBytesLen = bodyBytes.length;

        if (bodyBytesLen > 0)
        {
            String contentLength = Integer.toString(bodyBytesLen);
            connection.setRequestProperty("Content-Length", contentLength);

            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());

            writer.write(bodyBytes);
            writer.flush();
        }

        // Send the request and get the response code back

        int responseCode = connection.getResponseCode();

        System.out.println("Login Request Response: " + responseCode);

        // Now read the JSESSIONID cookie from the returned headers

        jSessionIdValue = getJSessionId(connection.getHeaderFields());

        connection.disconnect();

        if (verbose)
        {
            System.out.println("Login Request: Disconnected");
        }

        // Check for a missing JSESSIONID value (compare against null)

        if (null == jSessionIdValue)
        {
            throw new Exception("Unable to determine JSESSIONID cookie from login request.");
        }

        if (verbose)
        {
            System.out.println("JSESSIONID=" + "\"" + jSessionIdValue + "\"");
        }

        if (303 != responseCode)
        {
            throw new Exception("Login Request did not return expected 303 redirection response");
        }

        return jSessionIdValue;
    }

    private String buildRedirectionRequestURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.jsp";

        if (verbose)
        {
            System.out.println("\nRedirection Request: " + url);
        }

        return url;
    }

    private void performRedirectionRequest(String jSessionIdValue) throws Exception
    {
        // Build the URL string for the request

        String url = buildRedirectionRequestURLString();

        // Use the system HttpURLConnection support (or wrapper for HttpsURLConnection)

        URL obj = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        // Set up the connection to send a simple GET request

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);

        if (verbose)
        {
            System.out.println("Using JSESSIONID=" + "\"" + jSessionIdValue + "\"");
        }

        connection.setRequestProperty("Connection", "keep-alive");

        // Send the request and get the response code back

        int responseCode = connection.getResponseCode();

        System.out.println("Redirection Request Response: " + responseCode);

        connection.disconnect();

        if (verbose)
        {
            System.out.println("Redirection Request: Disconnected");
        }

        if (302 != responseCode)
        {
            throw new Exception("Redirection Request did not return expected 302 redirection response");
        }
    }

    /*
     * <p>Utility method used to URL-encode a string, with spaces encoded as %20.</p>
     */
    private String encodeParameter(String parameter)
    {
        String encodedParameter = parameter;

        try
        {
            encodedParameter = java.net.URLEncoder.encode(parameter, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException uee)
        {
            System.err.println("\nUnsupported encoding exception: " + uee);
        }

        return encodedParameter;
    }

    private String buildReportRequestURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.zul?category=" + encodeParameter(category) + "&view=" + encodeParameter(view);

        if (!argumentsMap.isEmpty())
        {
            for (String name : argumentsMap.keySet())
            {
                String value = argumentsMap.get(name);

                url += "&" + name + "=" + encodeParameter(value);
            }
        }

        // Don't forget to indicate that the user wants to run the report...

        url += "&run=true";

        if (verbose)
        {
            System.out.println("\nReport Request: " + url);
        }

        return url;
    }

    private void performReportRequest(String jSessionIdValue) throws Exception
    {
        // Build the URL string for the request

        String url = buildReportRequestURLString();

        // Use the system HttpURLConnection support (or wrapper for HttpsURLConnection)

        URL obj = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        // Set up the connection to send a simple GET request

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);

        if (verbose)
        {
            System.out.println("Using JSESSIONID=" + "\"" + jSessionIdValue + "\"");
        }

        connection.setRequestProperty("Connection", "keep-alive");

        // Send the request and get the response code back

        int responseCode = connection.getResponseCode();

        System.out.println("Report Request Response: " + responseCode);

        connection.disconnect();

        if (verbose)
        {
            System.out.println("Report Request: Disconnected");
        }
    }

    /**
     * <p>Main run method used to parse the command-line and perform the report requests.
     * It returns false when the command-line is invalid or a request fails.</p>
     */
    public boolean run(String[] args)
    {
        if (!parseCommandLine(args))
        {
            displayCommandLine();
            return false;
        }
        else
        {
            logCommandLineOptions();

            // Disable automatic redirection so the redirection responses can be checked

            HttpURLConnection.setFollowRedirects(false);

            try
            {
                // Request #1: Initial Connection Request
                //
                // Get JSESSIONID by making a simple GET request to index.jsp

                String jSessionIdValue = performInitialConnection();

                // Request #2: Login Request
                //
                // Login to Surveyor and update the JSESSIONID if necessary

                jSessionIdValue = performLoginRequest(jSessionIdValue);

                // Request #3: Redirection Request
                //
                // If successful, then perform a GET request to perform response-302-redirect

                performRedirectionRequest(jSessionIdValue);

                // Request #4: Report Request
                //
                // All set to run the report by adding category, view, and any arguments

                performReportRequest(jSessionIdValue);
            }

            catch (Exception e)
            {
                System.err.println("\nException: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Main method used to instantiate the RunReport object and start the application.</p>
     */
    public static void main(String[] args)
    {
        RunReport report = new RunReport();

        System.exit(report.run(args) ? 0 : 1);
    }

}
