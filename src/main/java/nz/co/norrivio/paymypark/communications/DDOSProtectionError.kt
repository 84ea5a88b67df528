/*
 * Declares a messageless Error subclass, so handlers catching only Exception will not catch it.
 */
package nz.co.norrivio.paymypark.communications

class DDOSProtectionError: Error()
