/*
 * Converts bytes to a stream of 10-bit line words and back, in the manner of 8b/10b. Each byte
 * becomes data symbol byte+1 (1 to 256), and twelve control symbols take ids 257 to 268. The
 * static Symbols tables map a signed symbol to a signed word and back: the input sign picks the
 * disparity column, and the output sign says whether running disparity flips. An instance works in
 * one mode fixed at construction, so ENCODE instances append words to a BitStream through write
 * and frame, while DECODE instances consume them through sync, read and unframe. The bit stream
 * and runningDisparity are the only state shared across calls, so words must be read in the order
 * they were written, starting from a sync on a control word.
 */
package com.fendevio.core;

import java.util.Locale;

/**
 * 8b/10b benzeri bayt-sembol kodlayıcı/çözücü.
 *
 * Her bayt önce {@code +1} kaydırılır, böylece symbol id {@code 0} ({@link Symbols#NONE})
 * veri olarak kullanılmaz. Kodlama ve çözme sırasında running disparity tutulur;
 * sembolün işareti disparitenin yönünü belirtir.
 */
public class EightBitTenBit {

    /**
     * Codec çalışma modları.
     */
    public static final class Modes {

        /**
         * Sembolleri 10-bit kelimelere kodlayan mod.
         */
        public static final int ENCODE = 1;

        /**
         * Akıştaki 10-bit kelimeleri sembollere çözen mod.
         */
        public static final int DECODE = 2;

    }

    /**
     * Shared buffer for both directions: writes append 10-bit words or raw bytes here, and reads
     * and sync peek and skip from its front.
     */
    BitStream bits = new BitStream();
    /**
     * Kept at -1 or +1 between symbols and multiplied by -1 whenever a coded word's sign says
     * disparity flips. sync uses 0 as its not-found marker and leaves 0 behind when it fails.
     * Starts at -1, the same value reset restores.
     */
    int runningDisparity = -1;
    /**
     * Fixed at construction: write(int) accepts only ENCODE, read() only DECODE, and the array
     * overloads use it to choose between symbol coding and raw byte copying.
     */
    int mode;

    public EightBitTenBit(final int mode) {
        this.mode = mode;
    }

    /**
     * Bu metot yalnızca {@link Modes#ENCODE} modunda bir sembolü 10-bit olarak yazar.
     *
     * @param symbol Eklenecek sembol (1-268)
     * @throws IllegalArgumentException Sembol geçerli aralıkta değil
     * @throws IllegalStateException Encode modunda değil
     */
    public void write(final int symbol)
            throws IllegalArgumentException, IllegalStateException {

        if (this.mode != Modes.ENCODE) {
            throw new IllegalStateException("The mode must be ENCODE to write this symbol.");
        }

        // The range 1 to 268 covers the 256 data symbols and the twelve K codes; 0 is excluded so
        // it stays NONE.
        if (symbol < 1 || symbol > 268) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Argument %d (0x%03x) is not a legal symbol", symbol, symbol));
        }

        // The disparity sign is folded into the symbol so that encode picks the column. For
        // example, with disparity -1 and symbol 5, s is -5, and encode reads column 0 of the
        // triple at base 12 and multiplies it by that triple's sign entry.
        final int s = symbol * this.runningDisparity;
        final int e = Symbols.encode(s);

        // A negative result means this word flips the disparity; only its magnitude, the raw
        // 10-bit word, goes onto the stream.
        this.runningDisparity *= (e < 0) ? -1 : 1;
        this.write(e * ((e < 0) ? -1 : 1), 10);
    }

    /**
     * Bit akışına ham bit yazar.
     *
     * @param bits Yazılacak değer
     * @param count Bit sayısı
     */
    public void write(int bits, int count) {

        this.bits.write(bits, count);
    }

    /**
     * Tüm diziyi yazar.
     *
     * @param binary Yazılacak bayt dizisi
     */
    public void write(byte[] binary) {

        this.write(binary, 0, binary.length);
    }

    /**
     * Encode modunda her baytı {@code +1} kaydırılmış sembol olarak kodlar,
     * diğer modda baytları doğrudan bit akışına yazar. Çerçeveleme içermez.
     *
     * @param binary Ana buffer
     * @param offset Başlangıç konumu
     * @param length Bölümün uzunluğu
     */
    public void write(final byte[] binary, final int offset, final int length) {

        if (this.mode == Modes.ENCODE) {

            for (int index = 0; index < length; index++) {

                // Each byte becomes data symbol byte+1 and is coded with the current disparity, so
                // the whole slice costs length*10 bits.
                this.write(Bits.I8(binary[offset + index]) + 1);
            }
        } else {

            // Outside ENCODE mode the bytes are copied unchanged, with no symbol coding and no
            // disparity update.
            this.bits.write(binary, offset, length);
        }
    }

    /**
     * Bit sayısını bayt sınırına tamamlamak için gereken kadar dolgu sembolü yazar.
     *
     * @param patternSymbol Dolgu olarak yazılacak sembol
     */
    public void flush(final int patternSymbol) {

        // Keeps bits 1 and 2 of the count, which is the count mod 8 when the count is even; each
        // padding symbol adds 10 bits, which is 2 mod 8.
        int remainder = available() & 6;

        // Bilinçli olarak alttaki case'lere düşer
        switch (remainder) {
            // Fall-through writes 3, 2 or 1 symbols: remainder 2 plus 30 bits makes 32, 4 plus 20
            // makes 24, and 6 plus 10 makes 16, all whole bytes. Remainder 0 writes nothing.
            case 2:
                this.write(patternSymbol);
            case 4:
                this.write(patternSymbol);
            case 6:
                this.write(patternSymbol);
        }
    }

    /**
     * Passes through the stream's count, which sync and flush treat as a number of bits.
     */
    public int available() {
        return this.bits.available();
    }

    /**
     * Akıştan bitleri tüketmeden okur.
     *
     * @param index Başlangıç bit konumu
     * @param limit Okunacak bit sayısı
     *
     * @return okunan değer
     */
    public int peek(final int index, final int limit) {
        return bits.peek(index, limit);
    }

    /**
     * Verilen kontrol sembolü bulunana kadar akışta birer bit ilerler ve
     * running disparity'yi bulunan kelimeye göre ayarlar.
     *
     * @param patternSymbol Aranan sembol ({@link Symbols#SKIP} veya {@link Symbols#COMMA})
     * @return sembol bulunup atlandıysa true
     */
    public boolean sync(int patternSymbol) {

        // Zero doubles as the not-found flag, and it is overwritten with a direction only when a
        // word matching the requested pattern turns up.
        runningDisparity = 0;
        // Words are tried at every bit offset, so on a miss the scan moves on by one bit, not ten,
        // and the bits passed over are skipped from the stream.
        while (bits.available() >= 10) {

            int prevSym = peek(0, 10);

            // Each pattern symbol has two accepted words, one per disparity. A word belonging to
            // the other pattern leaves the flag at 0, so the scan goes on.
            switch (prevSym) {

                case 249:

                    if (patternSymbol == Symbols.SKIP) {
                        runningDisparity = 1;
                    }
                    break;

                case 250:

                    if (patternSymbol == Symbols.COMMA) {
                        runningDisparity = 1;
                    }
                    break;

                case 773:

                    if (patternSymbol == Symbols.COMMA) {
                        runningDisparity = -1;
                    }
                    break;

                case 774:

                    if (patternSymbol == Symbols.SKIP) {
                        runningDisparity = -1;
                    }
                    break;
            }

            if (runningDisparity != 0) {
                break;
            }

            // bulunamadı, bir bit ötele
            bits.skip(1);
        }

        // On success the matched word is consumed, leaving the stream at the next word with
        // disparity set from the match. On failure fewer than 10 bits remain and disparity stays
        // 0.
        if (runningDisparity != 0) {

            bits.skip(10);
            return true;
        }

        return false;
    }

    /**
     * Veriyi COMMA, START_DATA_PACKET ve END_PACKET_FRAMING sembolleri arasında
     * çerçeveleyip yazar, sonra SKIP ile doldurur.
     *
     * @param binary Gönderilecek dizi
     * @param offset Yükün başlangıç yeri
     * @param length Yükün uzunluğu
     *
     * @return her zaman 0
     */
    public int frame(final byte[] binary, final int offset, final int length) {

        // Words are coded in order, with each word's disparity feeding the next, so a decoder must
        // start from this comma to follow the same chain.
        this.write(Symbols.K_28_5);                         // FRAME
        this.write(Symbols.K_28_2);                         // START AT DATA PACKET

        this.write(binary, offset, length);

        this.write(Symbols.K_23_7);                         // FRAME END

        // Pads with SKIP symbols until the total bit count is a whole number of bytes (see flush).
        this.flush(Symbols.SKIP);
        return 0;
    }

    /**
     * Akışta tam bir çerçeve arar; bulunursa içindeki yükü okur ve döndürür.
     *
     * @return çerçeve içindeki baytlar, tam çerçeve yoksa null
     */
    public byte[] unframe() {

        // The mark and the available count let the method measure how far scanning moved, and
        // backup lets a failed search give back the caller's disparity.
        bits.mark();
        final int markedAvailable = bits.available();

        final int backup = this.runningDisparity;
        // Each pass consumes one comma word; a failed sync ends the loop with null.
        while (this.sync(Symbols.COMMA)) {

            // The word after the comma is peeked but not consumed; a zero peek means the frame is
            // not yet fully in the stream.
            int symbol = peek(0, 10);
            if (symbol == 0) {
                break;
            }

            // Decoding this word updates this.runningDisparity even when it turns out not to be
            // the start word.
            int decoded = Symbols.decode(symbol * this.runningDisparity);
            this.runningDisparity *= (decoded < 0) ? -1 : 1;

            // A comma that START_DATA_PACKET does not follow is passed over by one bit, so the
            // next sync looks further on.
            if (decoded * ((decoded < 0) ? -1 : 1) != Symbols.START_DATA_PACKET) {

                bits.skip(1);
                continue;
            }

            // veri sembolleri bitene kadar ileriye bak
            int runningDisparity = this.runningDisparity;
            // A local disparity copy lets the look-ahead decode without touching the stream or the
            // field. offset counts bits from the start word, 10 per symbol.
            int offset = 10;
            int replacement;
            // Walks data symbols (1 to 256) until it meets a word that is not data: the end word,
            // another control symbol, an undecodable word or a zero peek.
            while (true) {

                replacement = peek(offset, 10);
                if (replacement == 0) {
                    break;
                }

                int next = Symbols.decode(replacement * runningDisparity);
                runningDisparity *= (next < 0) ? -1 : 1;
                replacement = next * ((next < 0) ? -1 : 1);

                if (replacement < 1 || replacement > 256) {
                    break;
                }

                offset += 10;
            }

            // çerçeve henüz tamamlanmamış
            if (replacement == 0) {
                // A zero peek and a word that fails to decode both leave replacement at 0, so
                // either one ends the whole search with null rather than moving on.
                break;
            }

            // Any other control symbol in place of the end word marks a broken frame, and the scan
            // resumes one bit past the comma.
            if (replacement != Symbols.END_PACKET_FRAMING) {

                bits.skip(1);
                continue;
            }

            // Counts the bits from the mark to the start of the comma word, taking off the 10
            // comma bits that sync has already skipped. For example, a comma right at the mark
            // gives markedAvailable - (markedAvailable - 10) - 10 = 0.
            final int consumed = markedAvailable - bits.available() - 10;
            bits.unmark();
            bits.skip(consumed);
            // Disparity is restored and the comma resynced, so that read() decodes the frame again
            // and consumes the words the look-ahead only peeked.
            this.runningDisparity = backup;
            this.sync(Symbols.COMMA);
            // read() throws unless the instance is in DECODE mode, so unframe needs DECODE mode as
            // well.
            this.read(); // START_DATA_PACKET

            // offset began at 10 and grew by 10 per data symbol, so 3 data bytes give offset 40
            // and length 3.
            final int length = offset / 10 - 1;
            final byte[] binary = new byte[length];
            for (int index = 0; index < length; index++) {

                // Data symbols 1 to 256 map back to bytes by removing the +1 shift.
                binary[index] = Bits.U8(this.read() - 1);
            }

            this.read(); // END_PACKET_FRAMING
            return binary;
        }

        // With no complete frame, the caller's disparity is put back before null is returned.
        this.runningDisparity = backup;
        bits.unmark();
        return null;
    }

    /**
     * Tüm diziyi çerçeveleyip yazar.
     *
     * @param binary Yük verisi
     * @return her zaman 0
     */
    public int frame(byte[] binary) {

        return this.frame(binary, 0, binary.length);
    }


    /**
     * Tek bir sembol okur.
     *
     * @return okunan sembol, geçerli sembol yoksa 0
     */
    public int read() {

        if (this.mode != Modes.DECODE) {
            throw new IllegalStateException("Mode must be DECODE to read a single symbol.");
        }

        // A zero peek is treated as no word available and returns 0 without consuming anything.
        int symbol = peek(0, 10);

        if (symbol == 0) {
            return 0;
        }

        final int s = symbol * this.runningDisparity;
        final int e = Symbols.decode(s);

        // An invalid word or a disparity mismatch returns 0 and leaves the word in the stream, so
        // repeated calls keep returning 0 until the caller skips or resyncs.
        if (e == 0) {
            return 0;
        } else {

            this.bits.skip(10);
        }

        // The sign says whether disparity flips, and the magnitude is the symbol id, whether data
        // or control.
        this.runningDisparity *= (e < 0) ? -1 : 1;
        return e * ((e < 0) ? -1 : 1);
    }

    /**
     * Hedef diziyi doldurana kadar okur.
     *
     * @param binary Hedef buffer
     * @return kaç bayt okunduğu
     */
    public int read(byte[] binary) {

        return this.read(binary, 0, binary.length);
    }

    /**
     * Decode modunda veri sembollerini bayt olarak okur, ilk veri olmayan sembolde durur;
     * diğer modda baytları doğrudan bit akışından okur.
     *
     * @param binary Hedef buffer
     * @param offset Başlangıç noktası
     * @param length Okumak istediğimiz uzunluk
     * @return kaç bayt okunduğu
     */
    public int read(byte[] binary, int offset, int length) {

        if (this.mode != Modes.DECODE) {
            // Outside DECODE mode the call copies raw bytes, mirroring the raw branch of
            // write(byte[], int, int).
            return this.bits.read(binary, offset, length);
        }

        int index = 0;

        for (; index < length; index++) {

            int symbol = peek(0, 10);

            if (symbol == 0) {
                break;
            }

            // A disparity of 0, left behind by a failed sync, is treated as -1 for the lookup.
            final int s = symbol * ((this.runningDisparity == 0) ? -1 : this.runningDisparity);
            final int e = Symbols.decode(s);

            if (e == 0) {
                break;
            }

            final int replacement = e * ((e < 0) ? -1 : 1);
            // Only data symbols are consumed. A control symbol stops the loop without being
            // consumed, so a frame's end word, for example, is left for read().
            if (replacement >= 1 && replacement <= 256) {
                this.bits.skip(10);
            } else {
                break;
            }

            this.runningDisparity *= ((e < 0) ? -1 : 1);

            binary[offset + index] = Bits.U8(replacement - 1);
        }

        // The number of bytes stored, which can be less than length.
        return index;
    }

    /**
     * İşlenmiş bitleri temizler.
     */
    public void compact() {

        this.bits.compact();
    }

    /**
     * Bit akışının içeriğini döndürür.
     */
    public byte[] dump() {
        return this.bits.dump();
    }

    /**
     * Akışı ve running disparity'yi sıfırlar.
     */
    public void reset() {

        this.bits.reset();
        // Returns disparity to the same starting value of -1 that the constructor leaves.
        this.runningDisparity = -1;
    }

    public static class Symbols {

        /**
         * The twelve control symbols are numbered after the 256 data symbols, so each id from 1 to
         * 268 owns one triple in ENCODING_TABLE.
         */
        public static final int
                K_28_0 = 257,
                K_28_1 = 258,
                K_28_2 = 259,
                K_28_3 = 260,
                K_28_4 = 261,
                K_28_5 = 262,
                K_28_6 = 263,
                K_28_7 = 264,
                K_23_7 = 265,
                K_27_7 = 266,
                K_29_7 = 267,
                K_30_7 = 268;

        /**
         * Protocol aliases: COMMA begins a frame and is the sync target, START_DATA_PACKET follows
         * it, END_PACKET_FRAMING closes it and SKIP pads. NONE is the id that no data byte can
         * take.
         */
        public static final int
                COMMA = K_28_5,
                SKIP = K_28_1,
                NONE = 0x00,
                END_PACKET_FRAMING = K_23_7,
                START_DATA_PACKET = K_28_2;

        /**
         * Holds three ints per symbol id at (id-1)*3: the word used at negative disparity, the
         * word used at positive disparity, and a sign that is -1 when the word flips disparity.
         */
        public static final int[] ENCODING_TABLE = {628, 395, 1, 468, 555, 1, 724, 299, 1, 795, 788, -1, 852, 171, 1,
                667, 660, -1, 411, 404, -1, 907, 116, -1, 916, 107, 1, 603, 596, -1, 347, 340, -1, 843, 836, -1, 219,
                212, -1, 715, 708, -1, 459, 452, -1, 372, 651, 1, 436, 587, 1, 571, 564, -1, 315, 308, -1, 811, 804, -1,
                187, 180, -1, 683, 676, -1, 427, 420, -1, 932, 91, 1, 820, 203, 1, 619, 612, -1, 363, 356, -1, 868, 155,
                1, 235, 228, -1, 740, 283, 1, 484, 539, 1, 692, 331, 1, 633, 393, -1, 473, 553, -1, 729, 297, -1, 793,
                793, 1, 857, 169, -1, 665, 665, 1, 409, 409, 1, 905, 121, 1, 921, 105, -1, 601, 601, 1, 345, 345, 1,
                841, 841, 1, 217, 217, 1, 713, 713, 1, 457, 457, 1, 377, 649, -1, 441, 585, -1, 569, 569, 1, 313, 313,
                1, 809, 809, 1, 185, 185, 1, 681, 681, 1, 425, 425, 1, 937, 89, -1, 825, 201, -1, 617, 617, 1, 361, 361,
                1, 873, 153, -1, 233, 233, 1, 745, 281, -1, 489, 537, -1, 697, 329, -1, 629, 389, -1, 469, 549, -1, 725,
                293, -1, 789, 789, 1, 853, 165, -1, 661, 661, 1, 405, 405, 1, 901, 117, 1, 917, 101, -1, 597, 597, 1,
                341, 341, 1, 837, 837, 1, 213, 213, 1, 709, 709, 1, 453, 453, 1, 373, 645, -1, 437, 581, -1, 565, 565,
                1, 309, 309, 1, 805, 805, 1, 181, 181, 1, 677, 677, 1, 421, 421, 1, 933, 85, -1, 821, 197, -1, 613, 613,
                1, 357, 357, 1, 869, 149, -1, 229, 229, 1, 741, 277, -1, 485, 533, -1, 693, 325, -1, 627, 396, -1, 467,
                556, -1, 723, 300, -1, 796, 787, 1, 851, 172, -1, 668, 659, 1, 412, 403, 1, 908, 115, 1, 915, 108, -1,
                604, 595, 1, 348, 339, 1, 844, 835, 1, 220, 211, 1, 716, 707, 1, 460, 451, 1, 371, 652, -1, 435, 588,
                -1, 572, 563, 1, 316, 307, 1, 812, 803, 1, 188, 179, 1, 684, 675, 1, 428, 419, 1, 931, 92, -1, 819, 204,
                -1, 620, 611, 1, 364, 355, 1, 867, 156, -1, 236, 227, 1, 739, 284, -1, 483, 540, -1, 691, 332, -1, 626,
                397, 1, 466, 557, 1, 722, 301, 1, 797, 786, -1, 850, 173, 1, 669, 658, -1, 413, 402, -1, 909, 114, -1,
                914, 109, 1, 605, 594, -1, 349, 338, -1, 845, 834, -1, 221, 210, -1, 717, 706, -1, 461, 450, -1, 370,
                653, 1, 434, 589, 1, 573, 562, -1, 317, 306, -1, 813, 802, -1, 189, 178, -1, 685, 674, -1, 429, 418, -1,
                930, 93, 1, 818, 205, 1, 621, 610, -1, 365, 354, -1, 866, 157, 1, 237, 226, -1, 738, 285, 1, 482, 541,
                1, 690, 333, 1, 634, 394, -1, 474, 554, -1, 730, 298, -1, 794, 794, 1, 858, 170, -1, 666, 666, 1, 410,
                410, 1, 906, 122, 1, 922, 106, -1, 602, 602, 1, 346, 346, 1, 842, 842, 1, 218, 218, 1, 714, 714, 1, 458,
                458, 1, 378, 650, -1, 442, 586, -1, 570, 570, 1, 314, 314, 1, 810, 810, 1, 186, 186, 1, 682, 682, 1,
                426, 426, 1, 938, 90, -1, 826, 202, -1, 618, 618, 1, 362, 362, 1, 874, 154, -1, 234, 234, 1, 746, 282,
                -1, 490, 538, -1, 698, 330, -1, 630, 390, -1, 470, 550, -1, 726, 294, -1, 790, 790, 1, 854, 166, -1,
                662, 662, 1, 406, 406, 1, 902, 118, 1, 918, 102, -1, 598, 598, 1, 342, 342, 1, 838, 838, 1, 214, 214, 1,
                710, 710, 1, 454, 454, 1, 374, 646, -1, 438, 582, -1, 566, 566, 1, 310, 310, 1, 806, 806, 1, 182, 182,
                1, 678, 678, 1, 422, 422, 1, 934, 86, -1, 822, 198, -1, 614, 614, 1, 358, 358, 1, 870, 150, -1, 230, 230,
                1, 742, 278, -1, 486, 534, -1, 694, 326, -1, 625, 398, 1, 465, 558, 1, 721, 302, 1, 798, 785, -1, 849,
                174, 1, 670, 657, -1, 414, 401, -1, 910, 113, -1, 913, 110, 1, 606, 593, -1, 350, 337, -1, 846, 840, -1,
                222, 209, -1, 718, 712, -1, 462, 456, -1, 369, 654, 1, 433, 590, 1, 567, 561, -1, 311, 305, -1, 814,
                801, -1, 183, 177, -1, 686, 673, -1, 430, 417, -1, 929, 94, 1, 817, 206, 1, 622, 609, -1, 366, 353, -1,
                865, 158, 1, 238, 225, -1, 737, 286, 1, 481, 542, 1, 689, 334, 1, 244, 779, 1, 249, 774, -1, 245, 778,
                -1, 243, 780, -1, 242, 781, 1, 250, 773, -1, 246, 777, -1, 248, 775, 1, 936, 87, 1, 872, 151, 1, 744,
                279, 1, 488, 535, 1};

        /**
         * Indexed by a 10-bit word. An entry's magnitude is the symbol id (0 means no symbol), and
         * its sign is the disparity at which that word is valid, which decode checks.
         */
        public static final int[] DECODING_TABLE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 88, 216, 265, 0, 56,
                184, 24, 120, 152, 248, 0, 0, 0, 0, 0, 0, 73, 201, 0, 0, 41, 169, 9, 105, 137, 233, 0, 0, 232, 136, 104,
                8, 72, 200, 0, 0, 40, 168, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                92, 220, 266, 0, 60, 188, 28, 124, 156, 252, 0, 0, 0, 0, 0, 0, 69, 197, 0, 0, 37, 165, 5, 101, 133, 229,
                0, 0, 245, 149, 117, 21, 85, 213, -245, 0, 53, 181, -21, -117, -149, 0, 0, 0, 0, 0, 0, 0, 89, 217, 0, 0,
                57, 185, 25, 121, 153, 249, 0, 0, 237, 141, 109, 13, 77, 205, 0, 0, 45, 173, -13, -109, -141, -237, 0,
                0, 253, 157, 125, 29, 93, 221, 0, 0, 61, 189, -29, -125, -157, -253, 0, 0, 0, -261, -260, -257, -259,
                -263, 0, -264, -258, -262, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                94, 222, 267, 0, 62, 190, 30, 126, 158, 254, 0, 0, 0, 0, 0, 0, 67, 195, 0, 0, 35, 163, 3, 99, 131, 227,
                0, 0, 243, 147, 115, 19, 83, 211, -243, 0, 51, 179, -19, -115, -147, 0, 0, 0, 0, 0, 0, 0, 96, 224, 0, 0,
                64, 192, 32, 128, 160, 256, 0, 0, 235, 139, 107, 11, 75, 203, 0, 0, 43, 171, -11, -107, -139, -235, 0,
                0, 251, 155, 123, 27, 91, 219, 0, 0, 59, 187, -27, -123, -155, -251, 0, 0, -240, -144, -112, -16, -80,
                -208, 0, 0, -48, -176, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 65, 193, 0, 0, 33, 161, 1, 97, 129, 225, 0, 0, 231,
                135, 103, 7, 71, 199, 0, 0, 39, 167, -7, -103, -135, -231, 0, 0, 247, 151, 119, 23, 87, 215, 0, 0, 55,
                183, -23, -119, -151, -247, 0, 0, -241, -145, -113, -17, -81, -209, 0, 0, -49, -177, 0, 0, 0, 0, 0, 0,
                0, 143, 111, 15, 79, 207, 0, 239, 47, 175, -15, -111, -143, -239, 0, 0, -226, -130, -98, -2, -66, -194,
                0, 0, -34, -162, 0, 0, 0, 0, 0, 0, -255, -159, -127, -31, -95, -223, 0, -268, -63, -191, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 95, 223, 268, 0, 63, 191, 31, 127, 159, 255, 0, 0, 0, 0, 0, 0, 66, 194, 0, 0, 34, 162, 2, 98, 130,
                226, 0, 0, 242, 146, 114, 18, 82, 210, -242, 0, 50, 178, -18, -114, -146, 0, 0, 0, 0, 0, 0, 0, 81, 209,
                0, 0, 49, 177, 17, 113, 145, 241, 0, 0, 234, 138, 106, 10, 74, 202, 0, 0, 42, 170, -10, -106, -138,
                -234, 0, 0, 250, 154, 122, 26, 90, 218, 0, 0, 58, 186, -26, -122, -154, -250, 0, 0, -225, -129, -97, -1,
                -65, -193, 0, 0, -33, -161, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 208, 0, 0, 48, 176, 16, 112, 144, 240, 0,
                0, 230, 134, 102, 6, 70, 198, 0, 0, 38, 166, -6, -102, -134, -230, 0, 0, 246, 150, 118, 22, 86, 214, 0,
                0, 54, 182, -22, -118, -150, -246, 0, 0, -256, -160, -128, -32, -96, -224, 0, 0, -64, -192, 0, 0, 0, 0,
                0, 0, 0, 142, 110, 14, 78, 206, 0, 238, 46, 174, -14, -110, -142, -238, 0, 0, -227, -131, -99, -3, -67,
                -195, 0, 0, -35, -163, 0, 0, 0, 0, 0, 0, -254, -158, -126, -30, -94, -222, 0, -267, -62, -190, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 262, 258, 264, 0, 263, 259, 257,
                260, 261, 0, 0, 0, 228, 132, 100, 4, 68, 196, 0, 0, 36, 164, -4, -100, -132, -228, 0, 0, 244, 148, 116,
                20, 84, 212, 0, 0, 52, 180, -20, -116, -148, -244, 0, 0, -249, -153, -121, -25, -89, -217, 0, 0, -57,
                -185, 0, 0, 0, 0, 0, 0, 0, 140, 108, 12, 76, 204, 0, 236, 44, 172, -12, -108, -140, -236, 0, 0, -229,
                -133, -101, -5, -69, -197, 0, 0, -37, -165, 0, 0, 0, 0, 0, 0, -252, -156, -124, -28, -92, -220, 0, -266,
                -60, -188, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -72, -200, 0,
                0, -40, -168, -8, -104, -136, -232, 0, 0, -233, -137, -105, -9, -73, -201, 0, 0, -41, -169, 0, 0, 0, 0,
                0, 0, -248, -152, -120, -24, -88, -216, 0, -265, -56, -184, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        /**
         * İşaretli sembolü işaretli 10-bit kelimeye kodlar.
         * Negatif işaret negatif disparity sütununu seçer.
         *
         * @param symbol işaretli sembol
         *
         * @return işareti yeni disparity yönünü veren 10-bit kelime, geçersiz sembol için 0
         */
        public static int encode(int symbol) {

            // Splits the sign (disparity) from the magnitude (id). Out-of-range ids give 0, a case
            // write(int) never reaches because it checks the same range first.
            final int s = (symbol < 0) ? -1 : 1;
            symbol *= s;

            if (symbol < 1 || symbol > 268) {
                return 0;
            }

            // Negative disparity reads column 0 and positive disparity column 1; for id 1 at
            // positive disparity the word is ENCODING_TABLE[1] and the flip sign is
            // ENCODING_TABLE[2].
            final int o0 = (s < 0) ? 0 : 1;
            final int base = (symbol - 1) * 3;

            return ENCODING_TABLE[o0 + base] * ENCODING_TABLE[2 + base]; // 0/1: 10-bit kelime, 2: disparite işareti
        }

        /**
         * İşaretli 10-bit kelimeyi işaretli sembole çözer ve disparity'nin uygunluğunu doğrular.
         *
         * @param symbol işaretli 10-bit kelime
         *
         * @return işaretli sembol, geçersiz kelime için 0
         */
        public static int decode(int symbol) {

            final int s = (symbol < 0) ? -1 : 1;
            symbol *= s;

            // The & 1023 keeps the index inside the 10-bit table, whatever the upper bits of the
            // input.
            final int replacement = DECODING_TABLE[symbol & 1023];
            final int sign = (replacement < 0) ? -1 : 1;
            final int c = replacement * sign;

            // Zero entries, meaning words with no symbol, fail here and return 0.
            if (c < 1 || c > 268) {
                return 0;
            }

            final int base = (c - 1) * 3;

            final int o0 = ENCODING_TABLE[base + 0];
            final int o1 = ENCODING_TABLE[base + 1];
            final int od = ENCODING_TABLE[base + 2];

            // A word whose two columns are equal is valid at either disparity if it matches that
            // column. Any other word is valid only when the caller's disparity sign equals the
            // table sign. The result carries the flip sign from the triple, just as encode does.
            if ((o0 == o1 && o0 == symbol) || (o0 != o1 && s * sign > 0)) {

                return c * od;
            }

            return 0;
        }
    }
}
