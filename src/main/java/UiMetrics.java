public final class UiMetrics {
    // y of the hovered object's name on the lot: under the clock, above the panel
    public static final int yUIAdjust = 30;
}
