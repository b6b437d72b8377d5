/**
 * Reaches Game's statics under the name GameCanvas.
 */
final class GameCanvas extends Game {}
