package pl.brimera.fridgook

// Signup result: session and profile, plus optional usage, checkout URL and payment error.
data class SignupResult(
  val session: Session, val profile: Profile, val usage: Usage?,
  val checkoutUrl: String?, val payError: String?
)
