/*
 * Drives a line-oriented telnet session over TelnetCore: bytes read from the connection are turned
 * into strings and gathered until an expected text appears. The prompt field is shared state:
 * sendLine reads until whatever setPrompt last stored, so callers set the prompt the server will
 * print next before each send. Constructors connect and, when credentials are at hand, log in
 * before returning. Static defaults for prompt, login and password are shared by all instances and
 * read at construction. main runs a console loop that reads an action, device and outlet from
 * standard input and issues them to the remote device, then sends a return-to-menu command and
 * disconnects.
 */
package com.dallenix.util.telnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class TelnetUtil
{
    /**
     * The open connection; disconnect sets it to null.
     */
    TelnetCore tio;
    /**
     * When true, sent text, received text and wait progress are printed to System.out; the login
     * methods clear it while the password goes out.
     */
    public boolean debug = true;
    /**
     * Text that sendLine reads up to; every constructor fills it from defaultPrompt, and
     * IssueCommad leaves it at "RPC-22>".
     */
    private String prompt;
    /**
     * Copied into prompt by each constructor, so setDefaultPrompt only affects instances built
     * afterwards.
     */
    private static String defaultPrompt = "> ";
    static final String cmdGotoMainMenu =";;;;;";
    /**
     * Credentials set together by setLogin and cleared by unsetLogin; the host-only and
     * host-and-port constructors log in only when both are non-null.
     */
    private static String defaultLogin = null;
    private static String defaultPassword=null;
    /**
     * Shared instance used by main.
     */
    public static TelnetUtil telnet=null;
    //----- Constructors -----

    public TelnetUtil(String host) throws IOException
    {
        tio = new TelnetCore();
        // The prompt is set before connecting, so it is never null once the object exists.
        setPrompt(defaultPrompt);
        tio.connect(host);

        if (defaultLogin != null && defaultPassword != null)
        {
            login(defaultLogin, defaultPassword);
        }
    }

    public TelnetUtil(String host, int port) throws IOException
    {
        tio = new TelnetCore();
        setPrompt(defaultPrompt);
        tio.connect(host, port);

        if (defaultLogin != null && defaultPassword != null)
        {
            login(defaultLogin, defaultPassword);
        }
    }

    public TelnetUtil(String host, String password, boolean debug) throws IOException
    {
        // this.debug is the field, which its initializer has already set to true, so these
        // messages print whatever the debug argument is.
        if (this.debug)
            System.out.println("+TelnetUtil()");

        tio = new TelnetCore();
        setPrompt(defaultPrompt);
        tio.connect(host);

        // defaultLogin may be null here; the three-argument login then sends only the password.
        if (password != null)
        {
            // The password goes out with send, not sendLine, so the output that follows is left
            // unread for the caller, as main does with its wait.
            login(defaultLogin, password,debug);
        }

        if (this.debug)
            System.out.println("-TelnetUtil()");
    }




    /**
     *  Sends a command, then the action with its parameter, and confirms it. A failed send or wait
     *  is printed and rethrown.
     */
    public void IssueCommad(String toSend, String outlet,String action) throws IOException
    {
        prompt = new String ("  Enter Request :");
        setPrompt(prompt);

        // send the command, wait for the "RPC-22>" prompt
        try
        {
            // sendLine returns once "RPC-22>" appears in what the device sends back after the
            // command.
            prompt = new String ("RPC-22>");
            setPrompt(prompt);
            sendLine(toSend);
        }
        catch (IOException e )
        {
            if (debug)
                System.out.println("Error: command or wait: " + toSend);
            e.printStackTrace();
            // The exception is rethrown after printing, so main's loop still ends through its
            // catch.
            throw e;
        }

        // send the parameter, acknowledge the (Y/N) prompt
        try
        {
            StringBuffer wholeCommand;
            // The action comes first: "reboot " plus "7" gives "reboot 7".
            wholeCommand = new StringBuffer(String.valueOf(action)).append(outlet);
            String strCommand = new String(wholeCommand);
            {
                if (debug)
                    System.out.println("----" + strCommand + "-------");
                // The reply to the action line ends at the confirmation question, so the prompt is
                // switched before sending it; after "y" the device prints "RPC-22>" again, and the
                // prompt stays that way after this method returns.
                prompt = new String("  (Y/N)?");
                setPrompt(prompt);
                sendLine(strCommand);

                if (debug)
                    System.out.println(prompt);
                prompt = new String ("RPC-22>");
                setPrompt(prompt);
                sendLine("y");
            }
        }
        catch (IOException e )
        {
            if (debug)
                System.out.println("Error: command or wait:" + action + outlet);
            e.printStackTrace();
            throw e;
        }
    }



    public int available() throws IOException {
        // Counts bytes that can be read without blocking; the timeout loops in receiveUntil and
        // wait poll it.
        return tio.available();
    }

    /**
     *  Close the telnet connection to the server.
     */
    public void disconnect() throws IOException {
        if (tio != null) tio.disconnect();
        // Clearing the field makes a second disconnect, such as the one from finalize, do nothing.
        tio = null;
    }

    public void finalize() {
        try {
            // Closes the connection when the object is collected; an IOException is dropped
            // because finalize has no caller to report it to.
            disconnect();
        } catch(IOException e) {
        }
    }

    public void login(String aName, String aPass) throws IOException
    {
        // Expects a lowercase "login:"; the name is sent with send, so no reply is read before
        // waiting for "Password:".
        wait("login:");
        send(aName + "\r");
        wait("Password:");
        // aPass already ends in "\r", so sendLine adds none and then reads until the prompt. Debug
        // output is off meanwhile, so the password is not printed.
        boolean d = debug;
        debug = false;
        try {
            sendLine(aPass + "\r");
        } finally {
            debug = d;
        }
    }

    public void login(String aName, String aPass, boolean debug) throws IOException
    {
        if (this.debug)
            System.out.println("+login()");

        // Expects "Login:" with a capital L, unlike the two-argument login.
        wait("Login:");

        if (this.debug)
            System.out.println("login: After wait");

        // With a null name, the name and the "Password:" wait are skipped, so the next step only
        // sends the password.
        if (aName != null)
        {
            send(aName + "\r");
            wait("Password:");
        }

        if (this.debug)
            System.out.println("login: Before Sending password");

        // Debug output is off meanwhile, so the password is not printed.
        boolean d = this.debug;
        this.debug = false;
        try {
            // send reads no reply, so the text after the password stays in the stream for the
            // caller's next wait or receive.
            send(aPass + "\r");
        } finally {
            this.debug = d;
        }

        if (this.debug)
            System.out.println("-login()");
    }


    public static void main(String[] argv) throws IOException {
        System.out.println("+main()");
        String password, host, sleep,outlet="";

        // Exactly two arguments are required: host, then password.
        if (argv.length != 2) {
            throw new IllegalArgumentException("Usage: TelnetUtil host password ");
        }

        host = argv[0];
        password = argv[1];
        sleep = "  Enter Request :";

        System.out.println(host );

        // main never calls setLogin, so defaultLogin is null and only the password is sent at
        // login.
        telnet = new TelnetUtil(host,password,true);
        try
        {
            // After a two-second pause, the wait for the "  Enter Request :" menu consumes the
            // output that follows the password.
            Thread.sleep(2000);
            telnet.wait(sleep);
        }
        catch (InterruptedException e )
        {
            System.out.println("Error: sleep");
            e.printStackTrace();
        }

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String invalidLogin = "Invalid password.";
        // Until the first IssueCommad, sendLine replies are read up to the menu prompt.
        telnet.setPrompt(sleep);
        telnet.debug=true;

        boolean termin=false;
        boolean s =true;
        String action=null;
        String s1=null;


        try
        {
            while(termin == false  )
            {  
                s=false;
                // Any input other than 1 to 4 shows the menu again.
                while(s==false) 
                {
                    System.out.println("Action:------ \n1) Turn on \n2) Turn off \n3) Reboot \n4)Quit");
                    // Each line comes without its line end. At end of input readInputLine throws,
                    // and the outer catch ends the session.
                    s1 = readInputLine(stdin);
                    if (s1.equals("1"))
                    {
                        s = true;
                        action = "on ";
                    }
                    else if (s1.equals("2"))
                    {
                        s = true;
                        action = "off ";
                    }
                    else if (s1.equals("3"))
                    { 
                        s = true;
                        action = "reboot ";
                        System.out.println("Reboot selected");
                    }
                    else if (s1.equals("4"))
                    { 
                        s = true;
                        termin=true;
                        telnet.sendLine("X");
                        System.out.println("Quiting the program...");
                        // Throwing leaves both loops through the outer catch, so the finally block
                        // still sends the menu command and disconnects.
                        throw new Exception("Quting");
                    }
                }

                if (s==true)
                {
                    System.out.println("Enter module # range:1-1");
                    // the module number is read but not used
                    readInputLine(stdin);
                    System.out.println("Enter device # range:1-4");
                    // sleep is reused here to hold the device number.
                    sleep = readInputLine(stdin);

                    System.out.println("Enter outlet # range:1-12");
                    outlet = readInputLine(stdin);
                }
                System.out.println("Sending command:--"+sleep+"--"+outlet+"--"+action+"-- hit return:");
                // Order matters: sleep holds the device, and IssueCommad sends the device first.
                telnet.IssueCommad(sleep,outlet,action);
            }
        }
        catch (Exception e)
        {
            // Quitting, end of input and any failed send or wait all end here.
            System.out.println("Quiting");
        }
        finally
        {
            // Runs on every exit from the loop, normal or not.
            telnet.sendLine(cmdGotoMainMenu);
            telnet.disconnect();
        }

    }

    /**
     * A line typed on System.in, without its line end, whatever that end is.
     */
    private static String readInputLine(BufferedReader stdin) throws IOException {
        String line = stdin.readLine();
        // readLine returns null at end of input; turning that into an IOException lets the
        // caller's catch end the session.
        if (line == null)
            throw new IOException("End of input");
        return line;
    }

    public String receive() throws IOException {
        // Bytes are decoded with the platform default charset.
        String r = new String(receiveBytes());

        // Only text longer than one character is printed, so a single byte read on its own shows
        // nothing.
        if (r.length() - 1 > 0 && debug)
            System.out.println(r);

        return r;
    }

    public byte[] receiveBytes() throws IOException {
        // The array is sized to the bytes available at the moment, or one byte when none are, so a
        // read may return just part of a reply.
        return tio.receive();
    }

    public String receiveUntil(String anExpectedString) throws IOException {
        // A negative timeout means receive blocks until data arrives, with no limit.
        return receiveUntil(anExpectedString, -1);
    }

    public String receiveUntil(String anExpectedString, long timeout)
            throws IOException, TelnetException{
        StringBuffer resultBuffer = new StringBuffer();

        long limit = 0;
        // With a timeout of 500 ms, limit is now plus 500; polling every 100 ms, the
        // TelnetException comes after about six empty checks.
        if (timeout >= 0)
            limit = new Date().getTime() + timeout;

        do {
            if (timeout >= 0) {
                // Polling available first keeps receive from blocking past the limit.
                while (available() <= 0) {
                    if (new Date().getTime() > limit)
                        throw new TelnetException();

                    try
                    {
                        Thread.currentThread().sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The whole gathered text is searched after each read, so an expected string split
            // across two reads is still found; everything read, including text past the match, is
            // returned.
            resultBuffer.append(receive());
        } while (resultBuffer.toString().indexOf(anExpectedString) == -1);

        return resultBuffer.toString();
    }

    public void send(String aString) throws IOException
    {
        if (debug)
            System.out.println(aString);

        byte buff [] = new byte[aString.length()];
        // The first array is replaced by getBytes, which encodes with the platform default
        // charset.
        buff = aString.getBytes();
        tio.send(buff,aString.length());
    }

    public void send(byte[] s,int n) throws IOException
    {
        // Raw bytes go out without a debug print.
        tio.send(s,n);
    }

    public String sendLine(String toSend) throws IOException {
        // toSend must not be empty; a text not ending in '\r' gets one.
        if (toSend.charAt(toSend.length() - 1) != '\r')
            toSend = toSend + "\r";

        send(toSend);

        String r = receiveUntil(prompt);
        // The reply is expected to start with the echoed command plus one more character; for
        // toSend "y\r" and r "y\r\nOK\r\nRPC-22>", the result is r.substring(3, 7), which is
        // "OK\r\n".
        return r.substring(toSend.length() + 1, r.indexOf(prompt));
    }

    public String sendLine(String toSend, long timeout) throws IOException {
        if (toSend.charAt(toSend.length() - 1) != '\r')
            toSend = toSend + "\r";

        send(toSend);

        // Same as the one-argument sendLine, but throws TelnetException when the prompt is not
        // seen within timeout milliseconds.
        String r = receiveUntil(prompt, timeout);
        return r.substring(toSend.length() + 1, r.indexOf(prompt));
    }


    public static void setDefaultPrompt(String aPrompt)
    {
        // Null is rejected so constructors never copy a null prompt.
        if (aPrompt == null)
            throw new IllegalArgumentException("null prompt.");
        else
            defaultPrompt = aPrompt;
    }

    public static void setLogin(String login, String password)
    {
        // Both values are needed; a null in either is rejected, leaving the old defaults
        // unchanged.
        if (login == null || password == null)
            throw new IllegalArgumentException("Invalid login or password is specified.");

        defaultLogin = login;
        defaultPassword = password;
    }

    public void setPrompt(String aPrompt)
    {
        // Null is rejected because sendLine searches the reply for this text.
        if (aPrompt == null)
            throw new IllegalArgumentException("null prompt.");
        else
            prompt = aPrompt;
    }

    public static void unsetLogin()
    {
        // Afterwards the host-only and host-and-port constructors skip login.
        defaultLogin = defaultPassword = null;
    }

    /**
     * What arrives is gathered until it holds the expected string, which may come in several reads.
     */
    public void wait(String stringToWaitOn) throws IOException {
        // -1 means no timeout, so each receive blocks until data arrives.
        wait(stringToWaitOn, -1);
    }

    public void wait(String anExpectedString, long timeout)
            throws IOException, TelnetException
    {
        // The gathered text is used only for the match and is dropped when wait returns.
        String resultBuffer = "";

        if (debug)
            System.out.println("wait(" + anExpectedString + ", " + timeout + ")...");

        long limit = 0;
        if (timeout >= 0)
            limit = new Date().getTime() + timeout;

        // Polls exactly as receiveUntil does; the loop ends once the whole gathered text contains
        // the expected string.
        do {
            if (timeout >= 0) {
                while (available() <= 0) {
                    if (new Date().getTime() > limit)
                        throw new TelnetException();

                    try
                    {
                        Thread.currentThread().sleep(100);
                    } 
                    catch (InterruptedException e) 
                    {
                    }
                }
            }
        } while ((resultBuffer += receive()).indexOf(anExpectedString) == -1);

        if (debug)
            System.out.println("wait(" + anExpectedString + ", " + timeout + ") successful.");
    }


}
