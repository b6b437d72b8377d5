/**
 * Holds one parsed record filled by AnimationData.readGroups.
 */
final class FrameEntry
{
    byte kind;
    int index;
    int offsetX;
    int offsetY;
    int width;
    int height;
    int delay;


    FrameEntry() { }
}
