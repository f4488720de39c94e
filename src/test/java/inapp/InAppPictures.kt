package inapp

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * Serves the pictures that in-app payloads name, from this machine: /<name>.<png|gif> is a plain
 * picture of 300 x 150 in a colour of its own.
 */
object InAppPictures {
    val base: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val format = exchange.requestURI.path.substringAfterLast('.')
            val image = BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(0x26, 0xA6, 0x9A); fillRect(0, 0, 300, 150) }
            val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        "http://localhost:${server.address.port}/"
    }
}
