/*
 * Exception carrying an integer code together with its message.
 */
package ru.selmevo.healthconnectinspector

class FoodApiException(
    val code: Int,
    message: String,
) : Exception(message)
