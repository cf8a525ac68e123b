// Stands in for the Gprinter SDK's com.gprinter.command.LabelCommand (not served by any registry):
// builds the real TSPL (TSC label printer) command text of the calls the app makes.
package com.gprinter.command;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LabelCommand {

    public enum DENSITY {
        DNESITY0(0), DNESITY1(1), DNESITY2(2), DNESITY3(3), DNESITY4(4), DNESITY5(5), DNESITY6(6),
        DNESITY7(7), DNESITY8(8), DNESITY9(9), DNESITY10(10), DNESITY11(11), DNESITY12(12),
        DNESITY13(13), DNESITY14(14), DNESITY15(15);
        private final int value;
        DENSITY(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum DIRECTION {
        FORWARD(0), BACKWARD(1);
        private final int value;
        DIRECTION(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum MIRROR {
        NORMAL(0), MIRROR(1);
        private final int value;
        MIRROR(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum RESPONSE_MODE {
        ON("ON"), OFF("OFF"), BATCH("BATCH");
        private final String value;
        RESPONSE_MODE(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    public enum EEC {
        LEVEL_L("L"), LEVEL_M("M"), LEVEL_Q("Q"), LEVEL_H("H");
        private final String value;
        EEC(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    public enum FONTMUL {
        MUL_1(1), MUL_2(2), MUL_3(3), MUL_4(4), MUL_5(5), MUL_6(6), MUL_7(7), MUL_8(8), MUL_9(9), MUL_10(10);
        private final int value;
        FONTMUL(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum FONTTYPE {
        FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6("6"), FONT_7("7"),
        FONT_8("8"), SIMPLIFIED_CHINESE("TSS24.BF2"), TRADITIONAL_CHINESE("TST24.BF2"), KOREAN("K");
        private final String value;
        FONTTYPE(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        private final int value;
        ROTATION(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    private final Vector<Byte> command = new Vector<Byte>(4096, 1024);

    private void addStrToCommand(String str) {
        try {
            for (byte b : str.getBytes("GB18030")) command.add(b);
        } catch (UnsupportedEncodingException e) {
            for (byte b : str.getBytes()) command.add(b);
        }
    }

    /** SIZE w mm,h mm */
    public void addSize(int width, int height) {
        addStrToCommand("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /** GAP g mm,0 mm */
    public void addGap(int gap) {
        addStrToCommand("GAP " + gap + " mm,0 mm\r\n");
    }

    /** DIRECTION d,m */
    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addStrToCommand("DIRECTION " + direction.getValue() + "," + mirror.getValue() + "\r\n");
    }

    /** SET RESPONSE: whether the printer answers each label. */
    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        addStrToCommand("SET RESPONSE " + mode.getValue() + "\r\n");
    }

    /** REFERENCE x,y */
    public void addReference(int x, int y) {
        addStrToCommand("REFERENCE " + x + "," + y + "\r\n");
    }

    /** DENSITY n */
    public void addDensity(DENSITY density) {
        addStrToCommand("DENSITY " + density.getValue() + "\r\n");
    }

    /** SET TEAR ON|OFF */
    public void addTear(EscCommand.ENABLE enable) {
        addStrToCommand("SET TEAR " + (enable == EscCommand.ENABLE.ON ? "ON" : "OFF") + "\r\n");
    }

    /** CLS */
    public void addCls() {
        addStrToCommand("CLS\r\n");
    }

    /** TEXT x,y,"font",rotation,xmul,ymul,"text" */
    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        addStrToCommand("TEXT " + x + "," + y + ",\"" + font.getValue() + "\"," + rotation.getValue() + ","
                + xScale.getValue() + "," + yScale.getValue() + ",\"" + text + "\"\r\n");
    }

    /** QRCODE x,y,level,cell,A,rotation,"data" */
    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        addStrToCommand("QRCODE " + x + "," + y + "," + level.getValue() + "," + cellWidth + ",A,"
                + rotation.getValue() + ",\"" + data + "\"\r\n");
    }

    /** PRINT m,n: m labels, each n copies. */
    public void addPrint(int m, int n) {
        addStrToCommand("PRINT " + m + "," + n + "\r\n");
    }

    /** SOUND level,interval */
    public void addSound(int level, int interval) {
        addStrToCommand("SOUND " + level + "," + interval + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
