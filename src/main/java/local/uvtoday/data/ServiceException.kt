/*
 * Declares an exception that carries only a message and no cause.
 */
package local.uvtoday.data

class ServiceException(message: String) : Exception(message)
