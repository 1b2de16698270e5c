/*
 * Bundles a session and profile with a usage value that may be null.
 */
package pl.brimera.fridgook

data class LoginResult(val session: Session, val profile: Profile, val usage: Usage?)
