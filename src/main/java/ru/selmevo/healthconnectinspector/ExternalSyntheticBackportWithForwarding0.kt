/*
 * Declares an empty internal class with no members, state or behavior.
 */
package ru.selmevo.healthconnectinspector

internal class ExternalSyntheticBackportWithForwarding0
