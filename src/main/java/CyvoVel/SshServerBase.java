/*
 * Declares an empty ComponentBase subclass that adds no members.
 */
package CyvoVel;

class SshServerBase extends ComponentBase {
}
