/**
 * Reaches Game's statics under the name Engine.
 */
final class Engine extends Game {}
