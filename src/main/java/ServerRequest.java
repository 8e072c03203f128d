/*
 * Builds binary requests for a remote HTTP server, sends them, and keeps the reply for the caller.
 * A ServerRequest is built with a section name and a parameter array whose first element is an
 * operation code. run is meant to execute on its own thread. It writes a common header into the
 * shared buffer through out, appends the fields for that code, and posts the bytes to baseUrl plus
 * the section through httpRequest. It then passes the reply to scanResponse and checkVersion,
 * which strips the leading status int. Callers poll finished and then read response, while
 * outOfMemory and contentPending report how a Contenidos upload went.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable
{
    /**
     * Chooses which branch run takes and is appended to baseUrl to form the endpoint; when params
     * is null it is used on its own as the full URL of a plain GET.
     */
    private String section;
    /**
     * Element 0 is the operation code as decimal text; later elements are parsed with
     * Integer.parseInt or written as UTF strings depending on the code, so non-numeric text where
     * an int is expected throws NumberFormatException, which run's catch turns into a null
     * response.
     */
    private String[] params;

    /**
     * After run this holds the reply body without its first four bytes, or the raw body for a GET;
     * it is null when the request failed, the status was not HTTP 200, or a Contenidos upload ran
     * out of memory.
     */
    public byte[] response;
    /**
     * Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
     * bytes after the branches call buffer.close().
     */
    public ByteArrayOutputStream buffer;
    public DataOutputStream out;

    /**
     * Sectioned requests go to this prefix followed by the section name, for example the prefix
     * plus "Usuarios".
     */
    private static String baseUrl="http://mobile.social.example/MobileSupport/";

    /**
     * Parallel arrays filled by checkBanner, one slot per banner in reply order; index i of every
     * array describes the same banner.
     */
    private int[] ids, frameDelays;
    private String[] imageUrls, statsUrls, linkUrls, altTexts;

    /**
     * Set by each handled section branch and by run's exception handler, so polling it tells the
     * caller the request has ended.
     */
    public boolean finished;
    /**
     * Set at the start of a Contenidos request and cleared only when building or sending the
     * upload runs out of memory.
     */
    public boolean contentPending;
    /**
     * Only the Contenidos path sets this, alongside clearing contentPending.
     */
    public boolean outOfMemory;

    /**
     * Does no network work; the request is sent only when run is called.
     */
    public ServerRequest(String section, String[] params)
    {
		this.section = section;
		this.params = params;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    /**
     * Sends a GET when content is null, otherwise a POST with content as the body. It returns the
     * whole reply body only for HTTP 200; any other status, any Exception or an OutOfMemoryError
     * yields null, so callers cannot tell these cases apart. The finally block closes input,
     * output and connection in that order and ignores each close failure. The third argument of
     * Connector.open requests timeout exceptions.
     */
    public static byte[] httpRequest(String url, byte[] content)
    {
        HttpConnection hc = null;
        OutputStream out = null;
        InputStream in = null;
        byte[] data = null;

        try
        {
            if (content == null)
            {
                hc = (HttpConnection)Connector.open(url, Connector.READ, true);
                hc.setRequestMethod(HttpConnection.GET);
            }
            else
            {
                hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                hc.setRequestMethod(HttpConnection.POST);
                hc.setRequestProperty("Content-Type", "application/octect-stream");
                // The declared length must match the bytes written next, so it is taken from the
                // same array.
                hc.setRequestProperty("Content-Length", String.valueOf(content.length));
                out = hc.openOutputStream();
                out.write(content);
                out.flush();
            }

            // A non-200 status is not an exception here; data simply stays null.
            if (hc.getResponseCode() == HttpConnection.HTTP_OK)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in = hc.openInputStream();
                int ch;
                // Reads one byte at a time until end of stream, so the reply needs no
                // Content-Length header and the buffer grows as needed.
                while ((ch = in.read()) != -1)
                    buffer.write(ch);
                data = buffer.toByteArray();
            }
        }
        catch (OutOfMemoryError e)
        {
            // Releases the output stream and asks for garbage collection before returning null;
            // out is nulled so the finally block does not close it a second time.
            System.gc();
            try { if (out != null) out.close(); } catch (Exception ne) { }
            out = null;
            System.gc();
            data = null;
        }
        catch (Exception e)
        {
            data = null;
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception ne)
            {
            }
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception ne)
            {
            }
            try
            {
                if (hc != null)
                    hc.close();
            }
            catch (Exception ne)
            {
            }
        }
        return data;
    }

    /**
     * Reads the banner list as an int count followed by count records of id, image URL, stats URL,
     * link URL, frame delay and alt text. If the ids match MainScreen.bannerIds in order, it stops
     * there. Otherwise it downloads every image, stores the image bytes in the "Bannerlmb" record,
     * saves the metadata, and reloads banners and images through MainScreen.
     */
    private void checkBanner(String params[])
    {
        response = MainScreen.fetchServerData("Servidor", params);
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            DataInputStream is = new DataInputStream(bais);
            int count = is.readInt();
            // A count of zero or less only closes the streams, leaving stored banners and the
            // parallel arrays untouched.
            if (count > 0)
            {
                ids = new int[count];
                imageUrls = new String[count];
                statsUrls = new String[count];
                linkUrls = new String[count];
                frameDelays = new int[count];
                altTexts = new String[count];

                for (int i = 0; i < count; i++)
                {
                    ids[i] = is.readInt();
                    imageUrls[i] = is.readUTF();
                    statsUrls[i] = is.readUTF();
                    linkUrls[i] = is.readUTF();
                    frameDelays[i] = is.readInt();
                    altTexts[i] = is.readUTF();
                }

                is.close();
                bais.close();

                // Example: stored ids {3,7} and received {3,7} are equal, so nothing is
                // downloaded; received {3,8} or {3,7,9} differ and trigger a full reload.
                boolean equal = true;
                if (MainScreen.bannerIds == null || ids.length != MainScreen.bannerIds.length)
                {
                    equal = false;
                }
                else
                {
                    for (int i = 0; i < ids.length; i++)
                        if (ids[i]!=MainScreen.bannerIds[i])
                            equal = false;
                }
                if (equal)
                    return;

                // The image record is laid out as the count, then for each banner an int length
                // followed by that many image bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(baos);

                try
                {
                    os.writeInt(count);
                    for (int i = 0; i < count; i++)
                    {
                        // If a download fails, httpRequest returns null and response.length
                        // throws, jumping to the catch before saveRecord runs, so no partial image
                        // set is stored.
                        response = httpRequest(imageUrls[i], null);
                        os.writeInt(response.length);
                        os.write(response, 0, response.length);
                    }

                    // The image record and metadata are both saved before either load call runs.
                    RecordStorage.saveRecord("Bannerlmb", baos.toByteArray());
                    MainScreen.saveBanners(count, ids, altTexts, statsUrls, linkUrls, frameDelays);
                    MainScreen.loadBanners();
                    MainScreen.loadBannerImages();

                    os.close();
                    baos.close();
                }
                catch (Exception e)
                {
                    // Any failure in downloading, saving or loading removes both banner records
                    // together.
                    RecordStorage.deleteRecord("Bannerdata");
                    RecordStorage.deleteRecord("Bannerlmb");
                }
            }
            else
            {
                is.close();
                bais.close();
            }
        }
        catch (Exception e)
        {
            // A short or null reply, for example fewer records than count promises, raises an
            // exception that is only logged here and does not abort run.
            System.out.println("Error en checkBanner "+e);
        }
    }

    /**
     * With null params it performs a plain GET of section and skips the header, scan and version
     * check. Otherwise it writes the header, adds the body for the section and code, posts it, and
     * post-processes the reply. Any Exception ends with response null and finished true.
     */
    public final void run()
	{
		try
		{
            if (params == null)
            {
                response = httpRequest(section, null);
                finished = true;
                return;
            }


            // The header order is fixed: version string, language code, language extra, then an
            // int and a string, written before any section-specific field.
            out.writeUTF(AppLink.midlet.getAppProperty("MIDlet-Version")+"-Nokia");
            out.writeUTF(MainScreen.languageCode.toUpperCase());
            out.writeUTF(MainScreen.languageExtra.toUpperCase());

            // For Usuarios codes 35 and 4, the id slot is 0 and the string slot carries params[2]
            // instead of the stored password, so these requests need at least three parameters.
            if ((section.equals("Usuarios")) && (params[0].equals("35") || params[0].equals("4")))
            {
                out.writeInt(0);
                out.writeUTF(params[2]);
            }
            else
            {
                out.writeInt(MainScreen.userId);
                out.writeUTF(MainScreen.userPassword);
            }
            
            // initialized is cleared before the call, so the banner check runs once, on the first
            // request after the flag is set. It runs on this thread before the main request is
            // sent, with code 29, MainScreen.sizeIndex and 0 as parameters.
            if (MainScreen.initialized)
            {
                MainScreen.initialized = false;
                checkBanner(new String[]{"29", (MainScreen.sizeIndex)+"", "0"});
            }

            // Code 29 adds two ints and code 31 adds nothing after the code; any other code posts
            // the header alone.
            if (section.equals("Servidor"))
            {
                if (params[0].equals("29"))
                {
                    out.writeInt(29);

                    out.writeInt(Integer.parseInt(params[1])); 
                    out.writeInt(Integer.parseInt(params[2]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("31"))
                {
                    out.writeInt(31);
                    out.flush();
                    out.close();
                    buffer.close();
                }

                response = httpRequest(baseUrl+"Servidor", buffer.toByteArray());

                // scanResponse sees the full reply, including the status int, because it runs
                // before checkVersion trims it.
                scanResponse(response);
                checkVersion(response);
                
                finished = true;
                return;
            }
            
            if (section.equals("Contenidos"))
            {
                // Set before the branches so the upload below runs unless an OutOfMemoryError
                // clears it.
                contentPending = true;

                if (params[0].equals("1"))
                {
                    try
                    {
                        // The media bytes are appended raw after the fields with no length prefix,
                        // so they run to the end of the request body.
                        byte[] data = MediaCaptureScreen.mediaData;
                        
                        out.writeInt(1);

                        out.writeInt(Integer.parseInt(params[1]));
                        out.writeUTF(params[2]);
                        out.writeUTF(params[3]);
                        out.writeUTF(params[4]);
                        out.writeInt(Integer.parseInt(params[5]));
                        
                        out.write(data);
                        out.flush();
                        out.close();
                        buffer.close();
                        
                    }
                    catch (OutOfMemoryError e)
                    {
                        // An allocation failure while building leaves contentPending false, so the
                        // upload block is skipped and response ends up null.
                        outOfMemory = true;
                        contentPending = false;
                    }
                }
                else if (params[0].equals("5"))
                {
                    out.writeInt(5);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    out.writeInt(Integer.parseInt(params[3]));
                    out.writeInt(Integer.parseInt(params[4]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("32"))
                {
                    out.writeInt(32);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    out.writeInt(Integer.parseInt(params[3]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("15"))
                {
                    out.writeInt(15);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeUTF(params[2]);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("16"))
                {
                    out.writeInt(16);
                    
                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("17"))
                {
                    out.writeInt(17);

                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("28"))
                {
                    out.writeInt(28);

                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("36"))
                {
                    out.writeInt(36);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));

                    out.flush();
                    out.close();
                    buffer.close();
                }

                // break upload skips the tail that nulls response, so reaching the tail means the
                // upload was skipped or ran out of memory.
                upload:
                {
                    if (contentPending)
                    {
                        try {
                            System.gc();
                            // Copies the body out and drops the buffer before sending, so only one
                            // copy of possibly large media stays reachable during the POST. This
                            // instance therefore cannot build another request.
                            byte[] content = buffer.toByteArray();
                            buffer = null;
                            System.gc();
                            response = httpRequest(baseUrl+"Contenidos", content);
                            System.gc();
                            
                            scanResponse(response);
                            checkVersion(response);
                            
                            break upload;
                        }
                        catch (OutOfMemoryError e)
                        {
                            contentPending = false;
                            outOfMemory=true;
                        }
                    }

                    System.gc();
                    response = null;
                }
                
                finished=true;
                      
                return;
            }
            
            if (section.equals("Usuarios"))
            {
                if (params[0].equals("2"))
                {
                    out.writeInt(2);
                    
                    out.writeUTF(params[1]);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("3"))
                {
                    out.writeInt(3);
                    
                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("4"))
                {
                    out.writeInt(4);
                    
                    out.writeUTF(params[1]);
                    // params[2] is not written here because the header already carried it in the
                    // password slot.
                    out.writeUTF(params[3]);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("6"))
                {
                    out.writeInt(6);
                    
                    out.writeUTF(params[1]);
                    out.writeUTF(params[2]);
                    out.writeUTF(params[3]);
                    out.writeUTF(params[4]);
                    out.writeUTF(params[5]);

                    out.writeUTF(params[6]);


                    // Empty text in params[7] or params[8] is sent as 0; params[9] and params[10]
                    // must always be numeric.
                    if (params[7].equals(""))
                        out.writeInt(0);
                    else
                        out.writeInt(Integer.parseInt(params[7]));
                    
                    if (params[8].equals(""))
                        out.writeInt(0);
                    else
                        out.writeInt(Integer.parseInt(params[8]));

                    out.writeInt(Integer.parseInt(params[9]));
                    out.writeInt(Integer.parseInt(params[10]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("8"))
                {
                    out.writeInt(8);
                    
                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("30"))
                {
                    out.writeInt(30);
                    
                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    out.writeInt(Integer.parseInt(params[3]));
                    out.writeInt(Integer.parseInt(params[4]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("33"))
                {
                    // Code 33 writes params[1] through params[16] in a fixed mix of strings and
                    // ints, so the array needs at least seventeen elements.
                    out.writeInt(33);

                    out.writeUTF(params[1]);
                    out.writeUTF(params[2]);
                    out.writeUTF(params[3]);
                    out.writeInt(Integer.parseInt(params[4]));
                    out.writeUTF(params[5]);
                    out.writeInt(Integer.parseInt(params[6]));
                    out.writeInt(Integer.parseInt(params[7]));
                    out.writeInt(Integer.parseInt(params[8]));
                    out.writeInt(Integer.parseInt(params[9]));
                    out.writeUTF(params[10]);
                    out.writeUTF(params[11]);
                    out.writeUTF(params[12]);
                    out.writeUTF(params[13]);
                    out.writeUTF(params[14]);
                    out.writeUTF(params[15]);
                    out.writeInt(Integer.parseInt(params[16]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("34"))
                {
                    out.writeInt(34);

                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("35"))
                {
                    out.writeInt(35);

                    // As with code 4, params[2] has already been sent in the header's password
                    // slot.
                    out.writeUTF(params[1]);

                    out.flush();
                    out.close();
                    buffer.close();
                }

                response = httpRequest(baseUrl+"Usuarios", buffer.toByteArray());
                
                scanResponse(response);
                checkVersion(response);
                
                finished=true;
                		
                return;
            }

            if (section.equals("Contactos"))
            {
                if (params[0].equals("10"))
                {
                    out.writeInt(10);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeUTF(params[2]);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("11"))
                {
                    out.writeInt(11);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("12"))
                {
                    out.writeInt(12);
                    
                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("13"))
                {
                    out.writeInt(13);
                    
                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    out.writeInt(Integer.parseInt(params[3]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("27"))
                {
                    out.writeInt(27);

                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                

                // Codes other than those listed post only the header, as in the other sections.
                response = httpRequest(baseUrl+"Contactos", buffer.toByteArray());

                scanResponse(response);
                checkVersion(response);

                finished=true;
                        
                return;
            }

            if (section.equals("Mensajes"))
            {
                if (params[0].equals("26"))
                {
                    out.writeInt(26);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("22"))
                {
                    out.writeInt(22);
                    
                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeInt(Integer.parseInt(params[2]));
                    out.writeInt(Integer.parseInt(params[3]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("21"))
                {
                    out.writeInt(21);
                    
                    out.writeInt(Integer.parseInt(params[1]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("18"))
                {
                    out.writeInt(18);

                    out.writeInt(Integer.parseInt(params[1]));
                    // Codes 18 and 19 share one layout of int, empty string, text, empty string
                    // and int; code 19 always sends 0 as the final int.
                    out.writeUTF("");
                    out.writeUTF(params[2]);
                    out.writeUTF("");
                    out.writeInt(Integer.parseInt(params[3]));

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("19"))
                {
                    out.writeInt(19);

                    out.writeInt(Integer.parseInt(params[1]));
                    out.writeUTF("");
                    out.writeUTF(params[2]);
                    out.writeUTF("");
                    out.writeInt(0);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("20"))
                {
                    out.writeInt(20);

                    out.writeUTF(params[1]);
                    out.writeUTF("");
                    // Code 20 sends its text, an empty string and 0, with no numeric parameter.
                    out.writeInt(0);

                    out.flush();
                    out.close();
                    buffer.close();
                }
                else if (params[0].equals("23"))
                {
                    out.writeInt(23);
                    
                    out.writeInt(Integer.parseInt(params[1]));
                    
                    out.flush();
                    out.close();
                    buffer.close();
                }

                response = httpRequest(baseUrl+"Mensajes", buffer.toByteArray());

                scanResponse(response);
                checkVersion(response);

                // Unlike the other sections there is no return; control leaves the try block
                // directly.
                finished=true;
            }
		}
        catch (Exception e)
        {
            // Catches Exception only, so an OutOfMemoryError outside the Contenidos handlers is
            // not handled here and finished stays false.
            System.out.println("Error en connect:"+e.getMessage());
            e.printStackTrace();
            response = null;
            finished = true;
        }
	}

    /**
     * Example: byte 0xAF is the int -81 after promotion; (b >>> 4) & 0x0F gives 0xA and b & 0x0F
     * gives 0xF, so the result is "AF". The masks remove sign extension.
     */
    private String toHex(byte b)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(hexDigit((b >>> 4) & 0x0F));
        buff.append(hexDigit(b & 0x0F));
        return buff.toString();
    }
    
    /**
     * Expects 0 to 15; 10 to 15 map to 'A' to 'F', and other values give characters outside the
     * hex digits.
     */
    static char hexDigit(int i)
    {
        if (0 <= i && i <= 9)
            return (char) ('0'+i);
        else
            return (char) ('A'+(i-10));
    }

    /**
     * Renders every byte as two uppercase hex digits plus a space and looks for a fixed hex
     * pattern anywhere in the reply, showing string-table message (26, 20) on a match. Each byte
     * takes exactly three characters and the pattern keeps that spacing, so a match can only start
     * on a byte boundary. A null reply throws NullPointerException, which reaches run's handler.
     */
    private void scanResponse(byte[] response) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < response.length; i++)
        {
            buff.append(toHex(response[i]));
            buff.append(" ");
        }

        if (buff.toString().indexOf("43 61 63 68 65 2D 43 6F 6E 74 72 6F 68") != -1)
            MainScreen.showMessage(StringTable.get(26, 20));
    }

    /**
     * Reads the first int as a status: 1 shows an update notice at most once, guarded by
     * updateNoticeShown; 2 shows a message, opens a web page through platformRequest and ends the
     * MIDlet; other values are ignored.
     */
    private void checkVersion(byte[] response) throws Exception
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            DataInputStream is = new DataInputStream(bais);
            
			// A reply shorter than four bytes throws EOFException here; it is logged and
			// this.response keeps the untrimmed reply that run assigned.
			int status = is.readInt();
            
            bais.close();
            is.close();

            if (status == 1)
            {
                if (!MainScreen.updateNoticeShown)
                {
                    MainScreen.showMessage(StringTable.get(26, 13));
                    MainScreen.updateNoticeShown = true;
                }
            }
            else if (status == 2)
            {
                MainScreen.showMessage(StringTable.get(26, 12));
                AppLink.midlet.platformRequest("http://www.social.example/wap");
                AppLink.midlet.notifyDestroyed();
            }

            // Keep the payload that follows the leading status int
    		this.response = new byte[response.length-4];
    		// Example: a 10-byte reply leaves a 6-byte response holding bytes 4 through 9.
    		System.arraycopy(response, 4, this.response, 0, this.response.length);
    	}
        catch (Exception e)
        {
            System.out.println("Error al comprobar version "+e.toString());
        }
    }
}
