/**
 * Loads frame tables for one group. loadGroup picks three resource ids from that group's sequence:
 * entry 0 first, entry 3 last and one random distinct entry between them. readGroups then parses
 * each id's bytes into a frame count, a size and FrameEntry records. Bytes come from the preloaded
 * rawData slot for an id when there is one, otherwise from loadResource. Parsing moves the
 * inherited readOffset cursor, and finishLoading runs once after all three ids are read.
 */
final class AnimationData extends Game
{

    /**
     * Subtracted from a resource id to find its slot in rawData, so preloaded ids must be at least
     * baseId.
     */
    public int baseId;
    /**
     * One row per id loaded by the last readGroups call, holding that id's records in file order.
     */
    FrameEntry[][] frames;
    int[] frameCounts;
    int[] frameSizes;
    /**
     * Only ever added to here, so repeated loads keep adding each id's size to it.
     */
    int totalSize;
    int count;
    /**
     * Optional preloaded bytes indexed by id minus baseId; a null array or null slot falls back to
     * loadResource.
     */
    public byte[][] rawData;
    /**
     * Each sequenceN is the id pool for group N; it needs at least four entries because loadGroup
     * reads index 3 as the fixed last id.
     */
    int[] sequence1;
    int[] sequence2;
    int[] sequence3;
    int[] sequence4;
    int[] sequence5;
    int[] sequence6;
    int[] sequence7;
    int[] sequence8;
    int[] sequence9;
    int[] sequence10;
    int[] sequence11;
    int[] sequence12;
    int[] sequence13;
    int[] sequence14;
    int[] sequence15;
    int[] sequence16;
    int[] sequence17;
    int[] sequence18;
    int[] sequence19;
    int[] sequence20;


    final void loadGroup(int group) {
        int[] ids = null;
        // A group outside 1 to 20 matches no case, so nothing is read and the previous frame data
        // stays.
        switch(group) {
            case 1:
                ids = sampleSequence(this.sequence1, 3, this.sequence1[0], this.sequence1[3]);
                this.readGroups(ids, 3);
                break;
            case 2:
                ids = sampleSequence(this.sequence2, 3, this.sequence2[0], this.sequence2[3]);
                this.readGroups(ids, 3);
                break;
            case 3:
                ids = sampleSequence(this.sequence3, 3, this.sequence3[0], this.sequence3[3]);
                this.readGroups(ids, 3);
                break;
            case 4:
                ids = sampleSequence(this.sequence4, 3, this.sequence4[0], this.sequence4[3]);
                this.readGroups(ids, 3);
                break;
            case 5:
                ids = sampleSequence(this.sequence5, 3, this.sequence5[0], this.sequence5[3]);
                this.readGroups(ids, 3);
                break;
            case 6:
                ids = sampleSequence(this.sequence6, 3, this.sequence6[0], this.sequence6[3]);
                this.readGroups(ids, 3);
                break;
            case 7:
                ids = sampleSequence(this.sequence7, 3, this.sequence7[0], this.sequence7[3]);
                this.readGroups(ids, 3);
                break;
            case 8:
                ids = sampleSequence(this.sequence8, 3, this.sequence8[0], this.sequence8[3]);
                this.readGroups(ids, 3);
                break;
            case 9:
                ids = sampleSequence(this.sequence9, 3, this.sequence9[0], this.sequence9[3]);
                this.readGroups(ids, 3);
                break;
            case 10:
                ids = sampleSequence(this.sequence10, 3, this.sequence10[0], this.sequence10[3]);
                this.readGroups(ids, 3);
                break;
            case 11:
                ids = sampleSequence(this.sequence11, 3, this.sequence11[0], this.sequence11[3]);
                this.readGroups(ids, 3);
                break;
            case 12:
                ids = sampleSequence(this.sequence12, 3, this.sequence12[0], this.sequence12[3]);
                this.readGroups(ids, 3);
                break;
            case 13:
                ids = sampleSequence(this.sequence13, 3, this.sequence13[0], this.sequence13[3]);
                this.readGroups(ids, 3);
                break;
            case 14:
                ids = sampleSequence(this.sequence14, 3, this.sequence14[0], this.sequence14[3]);
                this.readGroups(ids, 3);
                break;
            case 15:
                ids = sampleSequence(this.sequence15, 3, this.sequence15[0], this.sequence15[3]);
                this.readGroups(ids, 3);
                break;
            case 16:
                ids = sampleSequence(this.sequence16, 3, this.sequence16[0], this.sequence16[3]);
                this.readGroups(ids, 3);
                break;
            case 17:
                ids = sampleSequence(this.sequence17, 3, this.sequence17[0], this.sequence17[3]);
                this.readGroups(ids, 3);
                break;
            case 18:
                ids = sampleSequence(this.sequence18, 3, this.sequence18[0], this.sequence18[3]);
                this.readGroups(ids, 3);
                break;
            case 19:
                ids = sampleSequence(this.sequence19, 3, this.sequence19[0], this.sequence19[3]);
                this.readGroups(ids, 3);
                break;
            case 20:
                ids = sampleSequence(this.sequence20, 3, this.sequence20[0], this.sequence20[3]);
                this.readGroups(ids, 3);
        }
    }

    // Keeps the given first and last entries and fills the middle with random distinct entries of src.
    private static int[] sampleSequence(int[] src, int count, int first, int last) {
        int length = src.length;
        // Clamping keeps picked no longer than src; with count 3, src needs at least three
        // entries.
        if(count > length) {
            count = length;
        }
        int[] picked = new int[count];
        for(int i = 0; i < count; ++i ) {
            // -1 marks slots not yet filled; a candidate equal to -1 would be rejected by the
            // check below.
            picked[i] = -1;
        }
        picked[0] = first;
        picked[count - 1] = last;
        int next = 1;
        do {
            int mismatches = 0;
            // The result is used directly as an index into src.
            int candidate = random(length);
            // A candidate is accepted only if it differs from every slot, including first and
            // last. With src {10, 20, 30, 40}, picked starts as {10, -1, 40}: drawing 10 gives 2
            // mismatches and is retried, and drawing 20 gives 3 and is stored.
            for(int i = 0; i < count; ++i) {
                if(picked[i] != src[candidate]) {
                    ++mismatches;
                }
            }
            if(mismatches == count) {
                picked[next] = src[candidate];
                ++next;
            }
        } while(next != count - 1);

        return picked;
    }




    private void readGroups(int[] ids, int count) {
        // All three arrays are replaced on each call, so earlier groups' frames are dropped.
        this.frameCounts = new int[count];
        this.frameSizes = new int[count];
        this.frames = new FrameEntry[count][];

        for(int i = 0; i < count; ++i) {
            byte[] data;
            // A cached slot is used only when rawData exists and the entry for this id is
            // non-null.
            if(this.rawData != null && this.rawData[ids[i] - this.baseId] != null) {
                data = this.rawData[ids[i] - this.baseId];
            } else {
                data = loadResource(ids[i], false);
            }

            // The frame count is read at offset 0, the size at offset 36 and the records from
            // offset 50.
            readOffset = 0;
            this.frameCounts[i] = readCount(data);
            readOffset = 36;
            this.frameSizes[i] = readInt(data);
            this.frames[i] = new FrameEntry[this.frameCounts[i]];
            readOffset = 50;

            for(int j = 0; j < this.frameCounts[i]; ++j) {
                this.frames[i][j] = new FrameEntry();
                this.frames[i][j].kind = readByte(data);
                this.frames[i][j].index = readInt(data);
                this.frames[i][j].offsetX = readInt(data);
                // This field of each record is read only to advance the cursor; its value is
                // discarded.
                readInt(data);
                this.frames[i][j].offsetY = readInt(data);
                this.frames[i][j].width = readInt(data);
                this.frames[i][j].height = readInt(data);
                this.frames[i][j].delay = readInt(data);
            }

            this.totalSize += this.frameSizes[i];
        }

        // Called once, after every id has been parsed.
        finishLoading();
    }
}
