package app.effects

/**
 * The requested AR mask is not in the catalogue.
 */
class MaskNotFoundException : Exception("Mask not found")
