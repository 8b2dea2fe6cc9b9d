package ru.selmevo.healthconnectinspector

/** Whether a guided stage is effort or recovery. */
enum class GuidedPhase { WORK, REST }
