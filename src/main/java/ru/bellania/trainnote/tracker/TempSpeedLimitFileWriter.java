/*
 * Serializes a list of temporary speed limits to XML and writes it to the file named by
 * EMap.SPEED_LIMIT_FILE. writeToFile is the entry point. tryToWrite builds the whole document in a
 * StringWriter, adding one "wpt" element per limit through writeBody, and only then writes the
 * text to the file. Any I/O, state or argument error is printed and swallowed, so callers get no
 * sign that a write failed.
 */
package ru.bellania.trainnote.tracker;

import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

class TempSpeedLimitFileWriter {

    private final String fileName = EMap.SPEED_LIMIT_FILE;
    private final XmlSerializer xmlSerializer = Xml.newSerializer();
    /**
     * The serializer writes into this buffer, and the buffer's text becomes the file content.
     */
    private final StringWriter writer = new StringWriter();

    public TempSpeedLimitFileWriter() { }

    /**
     * Each exception is only printed, and the method returns normally either way.
     */
    public void writeToFile(ArrayList<TempSpeedLimit> tempSpeedLimits) {
        try {
            tryToWrite(tempSpeedLimits);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void tryToWrite(ArrayList<TempSpeedLimit> tempSpeedLimits) throws IOException {
        // The file is opened, and truncated, only after serializing, so a failed serializing
        // leaves it as it was.
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", null);

        for (TempSpeedLimit tempSpeedLimit : tempSpeedLimits) {
            writeBody(tempSpeedLimit);
        }

        xmlSerializer.endDocument();
        xmlSerializer.flush();
        String xml = writer.toString();
        // Opening the stream replaces the file's previous content; try-with-resources closes the
        // stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(xml.getBytes());
        }
    }

    /**
     * Writes the limit's fields as child elements in a fixed order, with numbers as decimal text
     * and the starred flag as "true" or "false".
     */
    private void writeBody(TempSpeedLimit tempSpeedLimit) throws IOException {
        xmlSerializer.startTag(null, "wpt");

        xmlSerializer.startTag(null, "name");
        xmlSerializer.text(tempSpeedLimit.getName());
        xmlSerializer.endTag(null, "name");

        xmlSerializer.startTag(null, "coordinate");
        // Coordinate and length are the values that prepareNewLimit in the editor computed when
        // the limit was saved.
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getLineCoordinate()));
        xmlSerializer.endTag(null, "coordinate");

        xmlSerializer.startTag(null, "length");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getLength()));
        xmlSerializer.endTag(null, "length");

        xmlSerializer.startTag(null, "speed");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getSpeed()));
        xmlSerializer.endTag(null, "speed");

        xmlSerializer.startTag(null, "sector");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getSector()));
        xmlSerializer.endTag(null, "sector");

        xmlSerializer.startTag(null, "start_km");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getStartKm()));
        xmlSerializer.endTag(null, "start_km");

        xmlSerializer.startTag(null, "start_pk");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getStartPk()));
        xmlSerializer.endTag(null, "start_pk");

        xmlSerializer.startTag(null, "end_km");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getEndKm()));
        xmlSerializer.endTag(null, "end_km");

        xmlSerializer.startTag(null, "end_pk");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getEndPk()));
        xmlSerializer.endTag(null, "end_pk");

        xmlSerializer.startTag(null, "way_number");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.getWayNumber()));
        xmlSerializer.endTag(null, "way_number");

        xmlSerializer.startTag(null, "starred");
        xmlSerializer.text(String.valueOf(tempSpeedLimit.isStarred()));
        xmlSerializer.endTag(null, "starred");

        xmlSerializer.endTag(null, "wpt");
    }

}
