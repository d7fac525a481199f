// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no package
// registry serves and MicroEmulator 2.0.4 lacks: only the members the game calls.
package javax.wireless.messaging;

public interface Message {
}
