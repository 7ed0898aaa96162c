/*
 * Distinguishes two player kinds, EXO and AV, as enum constants.
 */
package video2

enum class PlayerType {
    EXO,
    AV
}
