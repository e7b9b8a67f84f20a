package com.welmelio.android.ipantman.bt;

public class SensorUtils {

    private SensorUtils() {
    }

    /**
     * Calculate CRC8 for a few data
     * 
     * @param context current crc value
     * @param data byte to push
     * @return crc8 result
     */
    private static byte crc8PushByte(byte context, byte data) {
        int i;
        byte extract = (byte) 0x01;
        byte sum = 0;
        byte calc = (byte) (context ^ data);
        for (i = 0; i < 8; i++) {
            if ((calc & extract) != 0)
                sum = (byte) 1;
            else
                sum = (byte) 0;

            // Masking with 0xff before the shift stops sign extension. Without it, (byte)0x80
            // would shift to 0xC0 instead of 0x40.
            calc = (byte) ((calc & 0xff) >> 1);
            if (sum != 0) {
                calc = (byte) (calc ^ 0x8c);
            }
        }
        return calc;
    }

    /**
     * Calculate CRC8 for byte array
     * 
     * @param hrm_packet data buffer
     * @param seq_start sequence start number
     * @param seq_len sequence length
     * @return crc8 value
     */
    public static byte getCrc8(byte[] hrm_packet, int seq_start, int seq_len) {
        int i;
        byte crc8_val = (byte) 0x00;
        for (i = seq_start; i < (seq_start + seq_len); i++) {
            crc8_val = SensorUtils.crc8PushByte(crc8_val, hrm_packet[i]);
        }
        return crc8_val;
    }
}
