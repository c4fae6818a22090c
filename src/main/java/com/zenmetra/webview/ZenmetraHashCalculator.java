package com.zenmetra.webview;

/**
 * Perceptual (average) hash of a rendered page, as called by ZenmetraWebBitmap.calculateHash.
 *
 * The pixels are RGBA bytes as copied from an ARGB_8888 bitmap. The image is divided into an 8x8
 * grid, the mean luminance of each cell is compared with the mean of all 64 cells, and each cell
 * gives one bit (1 when brighter than the mean). The 64 bits fill the 8-byte output, first cell in
 * the most significant bit of the first byte.
 */
public class ZenmetraHashCalculator
{
    private static final int GRID = 8;
    private static final int BYTES_PER_PIXEL = 4;

    public void GetHash(byte[] pixels, int width, int height, byte[] hash)
    {
        double[] cells = new double[GRID * GRID];
        double total = 0;

        for (int cellY = 0; cellY < GRID; cellY++)
        {
            int y0 = cellY * height / GRID;
            // Math.max gives every cell at least one row. With height 4, cells 0 and 1 both take
            // row 0 (y0 = 0, y1 = 1). With height 0, no row passes y < height and the cell stays
            // empty.
            int y1 = Math.max(y0 + 1, (cellY + 1) * height / GRID);
            for (int cellX = 0; cellX < GRID; cellX++)
            {
                int x0 = cellX * width / GRID;
                int x1 = Math.max(x0 + 1, (cellX + 1) * width / GRID);

                double sum = 0;
                int count = 0;
                for (int y = y0; y < y1 && y < height; y++)
                {
                    for (int x = x0; x < x1 && x < width; x++)
                    {
                        // Rows are tightly packed at width * 4 bytes, red first. The fourth,
                        // alpha, byte is not read.
                        int offset = (y * width + x) * BYTES_PER_PIXEL;
                        int r = pixels[offset] & 0xFF;
                        int g = pixels[offset + 1] & 0xFF;
                        int b = pixels[offset + 2] & 0xFF;
                        // Luma weights 0.299, 0.587, 0.114. Pure white gives 255 and pure red
                        // gives 76.2.
                        sum += 0.299 * r + 0.587 * g + 0.114 * b;
                        count++;
                    }
                }

                // An empty cell, from a zero width or height, counts as 0.
                double mean = count == 0 ? 0 : sum / count;
                cells[cellY * GRID + cellX] = mean;
                total += mean;
            }
        }

        double average = total / cells.length;
        for (int i = 0; i < hash.length; i++)
        {
            hash[i] = 0;
        }
        for (int i = 0; i < cells.length && i / 8 < hash.length; i++)
        {
            // Strictly greater: a uniform image gives all-zero bits.
            if (cells[i] > average)
            {
                // Cell i sets bit 7 - i % 8 of byte i / 8. Cell 9 sets mask 0x40 in byte 1. A hash
                // shorter than 8 bytes drops the later cells; bytes past the eighth stay 0.
                hash[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
    }
}
