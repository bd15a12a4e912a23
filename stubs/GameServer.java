// Stands in for a game server: accepts TCP connections on localhost and closes each at once, so
// the process adapters' connect() probe reaches a server. Run: java stubs/GameServer.java PORT
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class GameServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Game server stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("Accepted and closed connection from " + socket.getRemoteSocketAddress());
                }
            }
        }
    }
}
