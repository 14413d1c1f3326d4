/*
 * Generates large random probable primes. generatePrime picks a random even base with its top bit
 * set. A PrimeSieve over the odd numbers above that base strikes out multiples of the small odd
 * primes held in the shared smallSieve. Each survivor then goes to isProbablePrime, which runs
 * Miller-Rabin and, from 100 bits on, a Lucas test built on jacobi and lucasSequence. The caller's
 * Random feeds every step.
 */
package app.core

import java.math.BigInteger
import java.util.Random

/**
 * Probable-prime generation for large bit lengths: a sieve over random odd
 * candidates, Miller-Rabin rounds and, for larger numbers, a Lucas test.
 */
object ProbablePrimes {
    /** The BigInteger constant two. */
    val TWO: BigInteger = BigInteger.valueOf(2L)

    @JvmStatic
    fun checkPrime(primes: ProbablePrimes, candidate: BigInteger, certainty: Int, rnd: Random): Boolean = primes.isProbablePrime(candidate, certainty, rnd)

    /**
     * Sets the number of odd candidates in each sieve window. For 1024 bits, 1024 / 20 = 51 and 51
     * * 64 = 3264 candidates, which span 6528 integers.
     */
    fun searchLengthFor(bitLength: Int): Int = ((bitLength / 20) * 64)

    // ---- PrimeSieve ----
    class PrimeSieve {
        // Holds one bit per odd candidate, 64 per word, set once the candidate is known to be
        // composite. Index i stands for 2i + 1 in smallSieve and for base + 2i + 1 in a window
        // sieve.
        val bits: LongArray
        val limit: Int

        /** Index of the word in [bits] that holds the given bit. */
        fun bitLen(bitIndex: Int): Int = (bitIndex ushr 6)
        fun mask(bitIndex: Int): Long = (1L shl (bitIndex and (63)))

        companion object {
            @JvmField
            val smallSieve = PrimeSieve()
        }

        fun markMultiples(idx: Int, m: Int, step: Int) {
            var i = m
            while (i < idx) {
                markComposite(i)
                i += step
            }
        }

        fun isComposite(bitIndex: Int): Boolean = ((bits[bitLen(bitIndex)] and (mask(bitIndex))) != 0L)

        fun markComposite(bitIndex: Int) {
            bits[bitLen(bitIndex)] = bits[bitLen(bitIndex)] or (mask(bitIndex))
        }

        fun nextUnmarked(idx: Int, pos: Int): Int {
            if (pos >= idx) return -1
            var i = pos
            while (true) {
                if (!isComposite(i)) return i
                i++
                if (i >= (idx - 1)) break
            }
            return -1
        }

        /** Builds the base sieve of small odd primes used to seed other sieves. */
        constructor() {
            // The 9600 indices cover the odd numbers up to 19199, and index 0, the number 1, is
            // marked as not prime.
            limit = 9600
            bits = LongArray((bitLen(limit - 1) + 1))
            markComposite(0)
            var p = 1
            var q = ((p + 1) + 1)
            while (true) {
                // Marking starts at index p + q, which is the value 3q, and steps by q, which
                // skips even multiples. For q = 3 it marks 9, 15, 21 and so on. The loop stops
                // once q reaches limit.
                markMultiples(limit, p + q, q)
                p = nextUnmarked(limit, p + 1)
                q = ((p * 2) + 1)
                if (p <= 0 || q >= limit) break
            }
        }

        constructor(base: BigInteger, searchLen: Int) {
            bits = LongArray((bitLen(searchLen - 1) + 1))
            limit = searchLen
            var next = smallSieve.nextUnmarked(smallSieve.limit, 0)
            var p = ((next * 2) + 1)
            while (true) {
                // Adding step = p - (base mod p) to base gives a multiple of p. An even step would
                // land on an even number, so p is added to reach the next odd multiple. Example:
                // base 100, p 3 gives step 2, q 5 and index 2, which is the value 105.
                val step = (p - (base.mod(BigInteger.valueOf(p.toLong())).toInt()))
                val q = if ((step % 2) == 0) (step + p) else step
                markMultiples(searchLen, ((q - 1) / 2), p)
                next = smallSieve.nextUnmarked(smallSieve.limit, next + 1)
                p = ((next * 2) + 1)
                if (next <= 0) break
            }
        }

        /** Returns the first unmarked candidate that passes the probable-prime test, or null. */
        fun nextProbablePrime(initValue: BigInteger, certainty: Int, rnd: Random): BigInteger? {
            val max = bits.size
            var offset = 1
            var i = 0
            while (i < max) {
                // Inverting the word turns the unmarked candidates into set bits, which are read
                // from the lowest bit up. The offset follows 2i + 1, so each tested value is base
                // + 2i + 1.
                var b = bits[i].inv()
                var m = 0
                while (m < 64) {
                    if ((b and 1L) == 1L) {
                        val p = initValue.add(BigInteger.valueOf(offset.toLong()))
                        if (checkPrime(ProbablePrimes, p, certainty, rnd)) return p
                    }
                    b = b ushr 1
                    offset += 2
                    m++
                }
                i++
            }
            return null
        }
    }

    /** Calculates the Jacobi symbol of [pInput] over [n]. */
    fun jacobi(pInput: Int, n: BigInteger): Int {
        val nLow = n.toInt()
        var p = pInput
        if (p == 0) return 0

        var v = 1
        if (p < 0) {
            p = -p
            val n8 = (nLow and 7)
            if (((n8 == 3) || (n8 == 7))) v = -v
        }

        // Factors of 4 leave the symbol unchanged. One remaining factor of 2 flips the sign when n
        // mod 8 is 3 or 5, which is when bits 1 and 2 of n differ.
        while (((p and 3) == 0)) p = (p shr 2)
        if (((p and 1) == 0)) {
            p = (p shr 1)
            if ((((nLow xor (nLow shr 1)) and 2) != 0)) v = -v
        }
        if ((p == 1)) return v
        // By reciprocity, swapping p and n flips the sign only when both are 3 mod 4. Example
        // jacobi(5, 7): there is no flip, 7 mod 5 = 2, halving flips the sign since a = 5, and the
        // result is -1.
        if ((((nLow and p) and 2) != 0)) v = -v

        var a = p
        p = n.mod(BigInteger.valueOf(a.toLong())).toInt()
        while (p != 0) {
            while (((p and 3) == 0)) p = (p shr 2)
            if (((p and 1) == 0)) {
                p = (p shr 1)
                if ((((a xor (a shr 1)) and 2) != 0)) v = -v
            }
            if ((p == 1)) return v
            require(p < a)
            if ((((a and p) and 2) != 0)) v = -v
            val b = a % p
            a = p
            p = b
        }
        return 0
    }

    /** Generate a prime number of a specified length (probably prime). */
    fun generatePrime(bitLength: Int, certainty: Int, rnd: Random): BigInteger {
        var p = randomBits(bitLength, rnd)
        // Setting the top bit fixes the bit length. Clearing bit 0 makes the base even, so every
        // sieve candidate is odd.
        p = p.setBit((bitLength - 1))
        p = p.clearBit(0)
        val searchLen = (searchLengthFor(bitLength))
        var sieve = PrimeSieve(p, searchLen)
        var primeCandidate = sieve.nextProbablePrime(p, certainty, rnd)
        // Retries when a window holds no probable prime or the prime found is longer than
        // bitLength. The base then moves by searchLen * 2, exactly one window, and draws a fresh
        // random base if it has outgrown the bit length.
        while ((primeCandidate == null || (primeCandidate.bitLength() != bitLength))) {
            p = p.add(BigInteger.valueOf(((searchLen * 2).toLong())))
            if ((p.bitLength() != bitLength)) p = randomBits(bitLength, rnd).setBit((bitLength - 1))
            p = p.clearBit(0)
            sieve = PrimeSieve(p, searchLen)
            primeCandidate = sieve.nextProbablePrime(p, certainty, rnd)
        }
        return primeCandidate
    }

    /** Computes an element of the Lucas sequence for parameter [p] and index [k] modulo [n]. */
    fun lucasSequence(p: Int, k: BigInteger, n: BigInteger): BigInteger {
        val pBig = BigInteger.valueOf(p.toLong())
        var u = BigInteger.ONE
        var v = BigInteger.ONE

        var i = k.bitLength() - 2
        while (i > -1) {
            val u_2 = u.multiply(v).mod(n)
            val v_2 = v.multiply(v).add(pBig.multiply(u.multiply(u))).mod(n)
            // Halves modulo the odd n: an odd value minus n is even, so the shift divides exactly.
            // The result may be negative but stays congruent mod n.
            val v_big = if (v_2.testBit(0)) v_2.subtract(n) else v_2
            v = v_big.shiftRight(1)
            if (k.testBit(i)) {
                var u_big = u_2.add(v).mod(n)
                if (u_big.testBit(0)) u_big = u_big.subtract(n)
                u = u_big.shiftRight(1)
                var v_big2 = v.add(pBig.multiply(u_2)).mod(n)
                if (v_big2.testBit(0)) v_big2 = v_big2.subtract(n)
                v = v_big2.shiftRight(1)
            } else {
                u = u_2
            }
            i--
        }
        return u
    }

    /** Lucas probable-prime test, using the first D in 5, -7, 9, ... whose Jacobi symbol is -1. */
    fun isLucasPrime(n: BigInteger): Boolean {
        val n_plus_one = n.add(BigInteger.ONE)
        var d = 5
        while (jacobi(d, n) != -1) {
            d = if ((d < 0)) {
                (Math.abs(d) + 2)
            } else {
                -(d + 2)
            }
        }
        val u_dbl = lucasSequence(d, n_plus_one, n)
        // u may be negative after the halving, so it is reduced first. n passes when n divides
        // U(n+1).
        return (u_dbl.mod(n) == BigInteger.ZERO)
    }

    /** Miller-Rabin test with the given number of random bases. */
    fun millerRabin(n: BigInteger, iterations: Int, rnd: Random): Boolean {
        var x: BigInteger
        var s: Int
        val n_minus_one = n.subtract(BigInteger.ONE)
        val nBit = n_minus_one.lowestSetBit
        val r = n_minus_one.shiftRight(nBit)
        for (i in 0 until iterations) {
            do {
                x = randomBits(n.bitLength(), rnd)
            } while ((x.compareTo(BigInteger.ONE) <= 0 || x.compareTo(n) >= 0))
            var y = x.modPow(r, n)
            s = 0
            // A round passes when x^r is 1, or when n - 1 appears within nBit squarings. Reaching
            // 1 without first seeing n - 1, or running out of squarings, proves n composite.
            while (!(s == 0 && y == BigInteger.ONE) && y != n_minus_one) {
                if ((s > 0 && y == BigInteger.ONE)) return false
                ++s
                if ((s == nBit)) return false
                y = y.modPow(TWO, n)
            }
        }
        return true
    }

    private const val DEFAULT_PRIMALITY_CERTAINTY = 100

    private const val MAX_MR_ROUNDS = 50

    /** Performs some basic tests on n to determine if it is probably prime. */
    fun isProbablePrime(n: BigInteger, certainty: Int, rnd: Random): Boolean {
        val t = (Math.min(certainty, Int.MAX_VALUE - 1) + 1)
        val mr_rounds = (t / 2)
        val bits = n.bitLength()
        // Below 100 bits only Miller-Rabin runs, capped at 50 rounds. Larger numbers get fewer
        // rounds as they grow, down to 2 from 1024 bits, and then the Lucas test.
        if (bits < 100) return millerRabin(n, Math.min(mr_rounds, MAX_MR_ROUNDS), rnd)

        val rounds = when {
            bits < 256 -> 27
            bits < 512 -> 15
            bits < 768 -> 8
            bits < 1024 -> 4
            else -> 2
        }

        return millerRabin(n, Math.min(mr_rounds, rounds), rnd)
                && isLucasPrime(n)
    }

    /** Finds a random prime number of the desired bit-length. */
    fun largePrime(bitLength: Int, rnd: Random): BigInteger {
        if (bitLength < 96) throw IllegalArgumentException("only the largePrime path is ported (bitLength >= 96)")
        return generatePrime(bitLength, DEFAULT_PRIMALITY_CERTAINTY, rnd)
    }

    /** A non-negative BigInteger of [numBits] random bits; excess high bits of the first byte are masked off. */
    fun randomBits(numBits: Int, rnd: Random): BigInteger {
        val numBytes = ((((numBits.toLong()) + (7)) / 8).toInt())
        val randomBits = ByteArray(numBytes)
        if (numBytes > 0) {
            rnd.nextBytes(randomBits)
            val excessBits = ((8 * numBytes) - numBits)
            // The first byte is the most significant. For 10 bits, 2 bytes leave 6 excess bits and
            // mask 3, which keeps 2 bits there.
            randomBits[0] = (randomBits[0].toInt() and ((1 shl (8 - excessBits)) - 1)).toByte()
        }
        return BigInteger(1, randomBits)
    }
}
