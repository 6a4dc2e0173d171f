package fi.selbenix.maggio.library.entitlements

/** Where the entitlements JWT is kept between launches. */
interface TokenGateway {
    var token: String?
}
