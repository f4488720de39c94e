/*
 * Methods a Request may use; RestClient sends the constant's name as the request method.
 */
package app.network

enum class HttpMethod {
    POST
}
