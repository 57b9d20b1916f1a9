/*
 * Turns the simple results collected from a reader into a ReadResults. parse stores its inputs in
 * fields that the private helpers read, then walks the first READ_XML entry with a pull parser and
 * builds one ReadResult for each result element. Without XML it falls back to the first
 * READ_STRING text as a single result. For each base64 full string it fills in image, symbology
 * and GS1 flag, and when a ResultParser other than NONE is chosen it passes an AES-encrypted,
 * hex-encoded packet to MWParser for JSON and formatted text. parse overwrites the shared fields
 * and list, so calls must not overlap.
 */
package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.ReadStringEncoding;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.ResultParser;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;
import com.manateeworks.MWParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to encapsulate the parsing of read results received from the library.
 * Keep in mind that this is not a thread safe class.
 */
final class ReadResultsParser
{
    /**
     * Replaced by each parse call; parseReadXml appends to it, and this same list is handed to the
     * returned ReadResults.
     */
    private ArrayList<ReadResult> results;

    /**
     * These three are set at the start of parse and read by the helpers, so the helpers only work
     * during a parse call.
     */
    private ComplexResult complexResult;
    private ResultParser parser;
    private ReadStringEncoding readStringEncoding;

    /**
     * Linear scan that keeps list order; returns an empty list, never null, when nothing matches.
     */
    private List<SimpleResult> findSimpleResultsByType(ResultType resultType)
    {
        List<SimpleResult> gotResults = new ArrayList<>();
        for (SimpleResult simpleResult: complexResult.getSimpleResults())
        {
            if (simpleResult.getResultId().getType().equals(resultType))
            {
                gotResults.add(simpleResult);
            }
        }

        return gotResults;
    }

    /**
     * Returns the first match in list order, or null; later entries with the same type and id are
     * never reached.
     */
    private SimpleResult findSimpleResultByTypeAndId(ResultType resultType, int id)
    {
        for (SimpleResult simpleResult: complexResult.getSimpleResults())
        {
            if (simpleResult.getResultId().getType().equals(resultType) &&
                simpleResult.getResultId().getResultId() == id)
            {
                return simpleResult;
            }
        }

        return null;
    }

    /**
     * Only the first READ_XML entry is used. With neither READ_XML nor READ_STRING, the result
     * list is empty and the XML is null. XML parser exceptions from parseReadXml propagate to the
     * caller.
     */
    ReadResults parse(ComplexResult complexResult, ResultParser parser, ReadStringEncoding readStringEncoding) throws XmlPullParserException, IOException
    {
        this.complexResult = complexResult;
        this.parser = parser;
        this.readStringEncoding = readStringEncoding;

        results = new ArrayList<>();

        // Placeholder for the first two bytes of the parser key
        byte[] AAA = new byte[]{0x00, 0x00};

        // Stays null on the READ_STRING path, so the returned ReadResults then carries no XML.
        String readXml = null;

        List<SimpleResult> readXmls = findSimpleResultsByType(ResultType.READ_XML);
        if (readXmls.isEmpty())
        {
            List<SimpleResult> readTexts = findSimpleResultsByType(ResultType.READ_STRING);
            if (!readTexts.isEmpty())
            {
                ReadResult result = new ReadResult();
                // The fallback result gets only the read string; no XML, symbology, image or
                // parsed data is attached.
                result.setReadString(readTexts.get(0).getDataAsString());
                results.add(result);
            }
        }
        else
        {
            readXml = readXmls.get(0).getDataAsString();
            // The byte array is passed through as the source of the first two key bytes used in
            // the parser step.
            parseReadXml(readXml, AAA);
        }

        return new ReadResults(results, readXml);
    }

    /**
     * Reads the first READ_STRING entry as XML, finds the result whose own id text equals
     * resultID, and returns the text of the id nested in that result's decode and symbol elements.
     * Returns null when there is no READ_STRING, no match, or a parse failure; failures are
     * printed, not thrown.
     */
    private String getSymbolIDFromReadString(int resultID)
    {
        XmlPullParser rsParser = null;
        List<SimpleResult> readText = findSimpleResultsByType(ResultType.READ_STRING);

        if (readText.size() > 0)
        {
            try
            {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                rsParser = factory.newPullParser();
                rsParser.setInput(new StringReader(readText.get(0).getDataAsString()));

                int eventType = rsParser.getEventType();

                // Flags track the nesting result, decode and symbol, and which kind of id is open;
                // correctResult remembers whether the current result's id matched.
                boolean insideResult = false;
                boolean insideDecode = false;
                boolean insideResultID = false;
                boolean insideSymbol = false;
                boolean insideSymbolID = false;
                boolean correctResult = false;

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        String name = rsParser.getName();
                        if ("result".equals(name))
                        {
                            insideResult = true;
                        }
                        else if ("id".equals(name) && insideResult)
                        {
                            // An id counts as the result's own id unless it sits inside both
                            // decode and symbol.
                            if ((!insideDecode) || (!insideSymbol))
                            {
                                insideResultID = true;
                            }
                            else
                            {
                                insideSymbolID = true;
                            }
                        }
                        else if ("decode".equals(name) && insideResult)
                        {
                            insideDecode = true;
                        }
                        else if ("symbol".equals(name) && insideResult && insideDecode)
                        {
                            insideSymbol = true;
                        }
                    }
                    else if (eventType == XmlPullParser.END_TAG)
                    {
                        String name = rsParser.getName();
                        if ("result".equals(name))
                        {
                            insideResult = false;
                        }
                        else if ("id".equals(name) && insideResult)
                        {
                            if ((!insideDecode) || (!insideSymbol))
                            {
                                insideResultID = false;
                            }
                            else
                            {
                                insideSymbolID = false;
                            }
                        }
                        else if ("decode".equals(name) && insideResult)
                        {
                            insideDecode = false;
                        }
                        else if ("symbol".equals(name) && insideResult && insideDecode)
                        {
                            insideSymbol = false;
                        }
                    }
                    else if (eventType == XmlPullParser.TEXT)
                    {
                        if (insideResult && insideResultID)
                        {
                            try
                            {
                                // Example: with resultID 3, id text "3" sets correctResult to true
                                // and a later result id "4" sets it back to false. Non-numeric
                                // text leaves the previous value.
                                correctResult = resultID == Integer.valueOf(rsParser.getText());
                            }
                            catch (NumberFormatException nfe)
                            {
                                nfe.printStackTrace();
                            }
                        }

                        // The first text inside the matching result's symbol id is returned at
                        // once; the rest of the document is not read.
                        if (insideResult && insideDecode && insideSymbol && insideSymbolID && correctResult)
                        {
                            return rsParser.getText();
                        }
                    }
                    eventType = rsParser.next();
                }
            }
            catch (Exception xpe)
            {
                xpe.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Streams the XML and fills results. The first result element becomes multiResult and keeps
     * the whole XML; each later result element gets its own XML rebuilt from its events in sb.
     * Text values are applied to oneResult, which points back to multiResult after each result
     * closes.
     */
    private void parseReadXml(String readXml, byte[] key) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(readXml));
        int eventType = xpp.getEventType();

        // Holds the rebuilt fragment of the current second or later result element; cleared at
        // each such start tag.
        StringBuilder sb = new StringBuilder();

        // data, sym and isGS1 are gathered across text events until both data and sym are set;
        // then the parser step runs and clears them.
        byte[] data = null;
        String encoding = null, sym = null;
        String isGS1 = null;

        ReadResult oneResult = null, multiResult = null;
        int imageID = 0;

        String currentTag = null;
        boolean isInGeneralXML = false;
        boolean appendToSubXML = false;
        boolean isInValidationStatusXML = false;

        // A failing step skips the rest of the current event and keeps the collected values
        for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = xpp.getName();
                // Read on every start tag, so when full_string text arrives it holds that
                // element's encoding attribute.
                encoding = xpp.getAttributeValue(null, "encoding");

                if ("general".equals(currentTag)) {
                    isInGeneralXML = true;
                } else if ("validation".equals(currentTag)) {
                    isInValidationStatusXML = true;
                } else if ("result".equals(currentTag)) {
                    oneResult = new ReadResult();

                    // Only the first result element keeps the complete XML; later ones switch on
                    // fragment capture.
                    if (multiResult == null) {
                        oneResult.setXml(readXml);
                        multiResult = oneResult;
                    } else {
                        sb.setLength(0);
                        appendToSubXML = true;
                    }

                    try {
                        // A missing or non-numeric id attribute is ignored and the result id is
                        // not set.
                        oneResult.setResultID(Integer.valueOf(xpp.getAttributeValue(null, "id")));
                    } catch (Exception e) {
                    }

                    try {
                        // A missing or non-numeric image_id skips both image lookups, but the
                        // result is still added below.
                        imageID = Integer.valueOf(xpp.getAttributeValue(null, "image_id"));

                        SimpleResult simpleRes = findSimpleResultByTypeAndId(ResultType.IMAGE, imageID);
                        if (simpleRes != null)
                        {
                            try
                            {
                                // A failed cast or read of the data only leaves the image unset.
                                oneResult.setImage((Bitmap) simpleRes.getData());
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                        simpleRes = findSimpleResultByTypeAndId(ResultType.IMAGE_GRAPHICS, imageID);
                        if (simpleRes != null)
                        {
                            oneResult.setImageGraphics(simpleRes.getDataAsString());
                        }
                    } catch (Exception e) {
                    }

                    // Added at its start tag, so list order follows document order even if later
                    // fields fail.
                    results.add(oneResult);
                }

                // Runs after capture is switched on, so the result start tag itself opens the
                // fragment. Each attribute is written as name="value" plus a space, e.g. <result
                // id="2" >.
                if (appendToSubXML) {
                    sb.append("<" + xpp.getName() + " ");
                    for (int i = 0; i < xpp.getAttributeCount(); i++)
                        sb.append(xpp.getAttributeName(i) + "=\"" + xpp.getAttributeValue(i) + "\" ");
                    sb.append(">");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String endingTag = xpp.getName();

                if (appendToSubXML) {
                    // Appended before the result branch below clears capture, so the fragment ends
                    // with its own closing result tag.
                    sb.append("</" + xpp.getName() + ">");
                }

                if ("general".equals(endingTag)) {
                    isInGeneralXML = false;
                } else if ("validation".equals(endingTag)) {
                    isInValidationStatusXML = false;
                } else if ("result".equals(endingTag)) {
                    if (appendToSubXML) {
                        oneResult.setXml(sb.toString());
                        appendToSubXML = false;
                    }

                    // After a result closes, text outside any result element is applied to the
                    // first result.
                    oneResult = multiResult;
                }

                // Clearing the tag keeps text between elements from being read as a field value.
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                if (appendToSubXML)
                    sb.append(xpp.getText());

                // Only text inside general is interpreted; text elsewhere only feeds the fragment.
                if (isInGeneralXML == true) {
                    try {
                        if ("status".equals(currentTag)) {
                            // Any status text other than exactly GOOD READ marks the result as not
                            // a good read.
                            if ("GOOD READ".equals(xpp.getText()))
                                oneResult.setGoodRead(true);
                            else
                                oneResult.setGoodRead(false);
                        } else if ("full_string".equals(currentTag))
                        {
                            String codetext = xpp.getText();

                            // Only base64 full strings are decoded; with another encoding data
                            // stays null, so the parser step does not run.
                            if (encoding != null && "base64".equals(encoding)) {
                                data = Base64.decode(codetext.getBytes(), Base64.DEFAULT);
                                String readString = readStringFromBytes(data);
                                oneResult.setReadString(readString);
                            }
                        } else if ("symbology".equals(currentTag))
                        {
                            sym = xpp.getText();
                            oneResult.setSymbology(symbologyFromXmlResultString(sym));
                        } else if ("isGS1".equals(currentTag)) // Only the newer Dataman library supplies the isGS1 flag
                        {
                            isGS1 = xpp.getText();
                            oneResult.setIsGS1(xpp.getText().equals("1"));
                        }
                    }
                    catch (Exception ignored)
                    {
                        continue;
                    }

                    // Run parser if required
                    if (data != null && sym != null) {
                        // Without an isGS1 element, GS1 is inferred from the symbology identifier
                        // found in the READ_STRING XML for this result's id; if none is found,
                        // isGS1 stays null.
                        if (isGS1 == null) {
                            try {
                                String id = getSymbolIDFromReadString(oneResult.getID());
                                if (id != null) {
                                    isGS1 = (isGS1Symbology(symbologyFromXmlResultString(sym), id)) ? "1" : "0";
                                    oneResult.setIsGS1(isGS1.equals("1"));
                                }
                            }
                            catch (Exception ignored)
                            {
                                continue;
                            }
                        }

                        // A null or NONE parser skips encryption, and the gathered values are
                        // still cleared below.
                        if (parser != null && parser != ResultParser.NONE) {
                            // Placeholder key; the first two bytes come from the caller
                            byte[] userID = new byte[16];

                            // key must hold at least two bytes, or this step fails and is skipped.
                            userID[0] = key[0];
                            userID[1] = key[1];

                            try {
                                int mwtype = mwTypeFromSymbology(symbologyFromXmlResultString(sym));

                                // A null isGS1 is sent as GS1. An empty return means encryption
                                // failed, which leads to the failure JSON below.
                                String parserinput = encryptForParser(data, data.length, mwtype, (isGS1 == null || isGS1.equals("1")), "PARSER_SECRET_PLACEHOLDER", "MWP002", "|", userID);
                                String jsonparsed;
                                if (!parserinput.equals("")) {
                                    // The same input and mask produce both the JSON and the
                                    // formatted text.
                                    jsonparsed = MWParser.MWPgetJSON(mwParserMaskForParser(parser), parserinput.getBytes());
                                    oneResult.setParsedText(MWParser.MWPgetFormattedText(mwParserMaskForParser(parser), parserinput.getBytes()));
                                } else {
                                    jsonparsed = "";
                                }

                                // Null or empty JSON, including the encryption failure case, is
                                // replaced by a fixed failure JSON, so parsedJSON is set whenever
                                // this block finishes without an exception.
                                if (jsonparsed != null && !"".equals(jsonparsed))
                                {
                                    oneResult.setParsedJSON(jsonparsed);
                                }
                                else {
                                    jsonparsed = "{\n" + "    \"Parser\":    \"Unknown\",\n" + "    \"Version\":   \"Unkown\",\n" + "    \"Status\":    \"Failed\",\n" + "    \"Error\":    {\n" + "        \"ErrorMessage\":    \"Unsupported barcode parser.\",\n" + "        \"ErrorCode\":    -1\n" + "    }\n" + "}";
                                    oneResult.setParsedJSON(jsonparsed);
                                }

                            } catch (Exception e) {
                                continue;
                            }
                        }

                        // Cleared only after a step that did not throw; otherwise they remain and
                        // the step runs again on the next text event inside general.
                        data = null;
                        sym = null;
                        isGS1 = null;
                    }
                } else if (isInValidationStatusXML == true) {
                    try {
                        if ("status".equals(currentTag)) {

                        } else if ("error".equals(currentTag)) {

                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Decodes with the charset named by readStringEncoding.toString(). If the runtime does not
     * know that name, it falls back to printable ASCII and writes other bytes as hex tokens: bytes
     * 0x41 0x0A give "A<0xA>". Null or empty input gives an empty string.
     */
    private String readStringFromBytes(byte[] bytes)
    {
        StringBuilder ret = new StringBuilder();

        if (bytes != null && bytes.length > 0) {
            try {
                String encoding = readStringEncoding.toString();
                ret.append(new String(bytes, encoding));
            } catch (UnsupportedEncodingException uee) {
                //Encoding not found so try Ascii
                ret = new StringBuilder();
                for (byte b : bytes) {
                    int unsigned = b & 0xff;
                    if ((unsigned < 0x20 || unsigned >= 0x7f)) {
                        ret.append(String.format("<0x%X>", unsigned));
                    } else {
                        ret.append(String.format("%c", unsigned));
                    }
                }
            }
        }

        return ret.toString();
    }

    /**
     * Matches the symbology identifier against one value for each listed symbology, such as "]C1"
     * for C128; any other symbology gives false.
     */
    private boolean isGS1Symbology(Symbology sym, String id) {
        if (sym == Symbology.C128) {
            return "]C1".equals(id);
        } else if (sym == Symbology.DATABAR) {
            return "]e0".equals(id);
        } else if (sym == Symbology.DATAMATRIX) {
            return "]d2".equals(id);
        } else if (sym == Symbology.QR) {
            return "]Q3".equals(id);
        } else if (sym == Symbology.DOTCODE) {
            return "]J1".equals(id);
        }

        return false;
    }

    /**
     * Direct Mark QR maps to QR before the name lookup; names that match no Symbology.getName()
     * exactly become UNKNOWN.
     */
    private Symbology symbologyFromXmlResultString(String xmlSymbology) {
        if ("Direct Mark QR".equals(xmlSymbology))
            return Symbology.QR;

        for (Symbology sym : Symbology.values()) {
            if (sym.getName().equals(xmlSymbology))
                return sym;
        }

        return Symbology.UNKNOWN;
    }

    /**
     * Builds the plaintext as a 4-byte little-endian length, one backspace byte, then arg1 + arg2
     * + delimiter + two-digit hex type + delimiter + "1" or "0" + delimiter, then the data. It
     * encrypts this with AES-CBC and PKCS7 padding and returns the ciphertext as uppercase hex, or
     * "" on any failure.
     */
    private String encryptForParser(byte[] data, int length, int mwType, boolean isGS1, String arg1, String arg2, String argDelim, byte[] argI) {
        String encrypted = "";
        byte vlen[] = new byte[4];
        // Example: 20 data bytes give 32, stored low byte first as 0x20, 0x00, 0x00, 0x00.
        int nSum = 12 + length;

        for (int i = 0; i < 4; i++) {
            vlen[i] = (byte) ((nSum >> (i * 8)) & 0xff);
        }

        byte vtype[] = {(byte) (mwType & 0xff)};

        String typeS = "";
        // Only the low byte of mwType is kept and padded to two digits, so type 13 becomes "0D".
        for (int i = 0; i < vtype.length; i++) {
            String s = Integer.toHexString(vtype[i] & 0xff).toUpperCase();

            if (s.length() == 1)
                s = "0" + s;

            typeS += s;
        }

        try {
            byte[] vappend = "\b".getBytes();


            String tmp = arg1 + arg2 + argDelim + typeS + argDelim;
            if (isGS1)
                tmp += "1";
            else
                tmp += "0";

            tmp += argDelim;
            byte[] vcompose = tmp.getBytes();

            byte[] vencrypt = new byte[vlen.length + vappend.length + vcompose.length + length];

            System.arraycopy(vlen, 0, vencrypt, 0, vlen.length);
            System.arraycopy(vappend, 0, vencrypt, vlen.length, vappend.length);
            System.arraycopy(vcompose, 0, vencrypt, vlen.length + vappend.length, vcompose.length);
            // The data comes last, and only its first length bytes are copied.
            System.arraycopy(data, 0, vencrypt, vlen.length + vappend.length + vcompose.length, length);

            SecretKeySpec skeySpec = new SecretKeySpec(argI, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Placeholder IV
            byte[] k = new byte[16];

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(k));
            byte[] enc = cipher.doFinal(vencrypt);

            int[] vlenS = new int[enc.length];
            String s = "";
            // Each byte becomes two uppercase hex digits. With padding, the ciphertext is a
            // multiple of 16 bytes, so the string length is a multiple of 32.
            for (int i = 0; i < enc.length; i++) {
                vlenS[i] = enc[i] & 0xff;

                String ss = Integer.toHexString(vlenS[i]).toUpperCase();

                if (ss.length() == 1)
                    ss = "0" + ss;

                s += ss;
            }

            encrypted = s;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Gives the type code embedded in the parser packet for each listed Symbology; any other
     * value, such as UNKNOWN, gives 0.
     */
    private int mwTypeFromSymbology(Symbology symbology) {
        switch (symbology) {
            case UPC_EAN:
                return 10;
            case C39:
            case C39_CONVERT_TO_C32:
                return 2;
            case C128:
                return 11;
            case C11:
                return 22;
            case DATABAR:
                return 3;
            case DATAMATRIX:
                return 1;
            case PDF417:
                return 12;
            case MICROPDF417:
                return 34;
            case DOTCODE:
                return 19;
            case QR:
                return 13;
            case C25:
                return 16;
            case I2O5:
                return 15;
            case POSTNET:
                return 30;
            case MSI:
                return 23;
            case C93:
                return 17;
            case AZTECCODE:
                return 14;
            case CODABAR:
                return 18;
            case TELEPEN:
                return 37;
            case MAXICODE:
                return 29;
            case PLANET:
                return 31;
            case FOUR_STATE_RMC:
                return 33;
            case FOUR_STATE_IMB:
                return 32;
            case FOUR_STATE_AUS:
                return 36;
        }

        return 0;
    }

    /**
     * Gives the mask passed to both MWParser calls; a parser without a case here, such as NONE,
     * gives 0.
     */
    private int mwParserMaskForParser(ResultParser parser) {
        switch (parser) {
            case AUTO:
                return 255;
            case ISBT128:
                return 4;
            case IUID:
                return 2;
            case GS1:
                return 1;
            case AAMVA:
                return 8;
            case SCM:
                return 32;
            case HIBC:
                return 16;
        }

        return 0;
    }
}
