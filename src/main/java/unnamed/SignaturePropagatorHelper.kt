/*
 * Holds a byte-tagged value provider that also builds identify interceptors, plus static helpers
 * for identifier escaping and joining, flexible-type name merging, capacity and clamping
 * arithmetic, and a chained hash table kept in primitive arrays. The hash helpers work together:
 * newSizedArray picks the bucket array width, getElement and setElement treat its entries as
 * unsigned, mergeBits packs hash bits with next-node ids, and removeEntry walks and unlinks
 * chains. escapeIdentifier feeds joinNames, and isNullableVariant feeds mergeFlexibleSuffix.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Objects

public open class SignaturePropagatorHelper (
    @JvmField val kind: Byte,
) : Sharable, ValueProvider {
    /**
     * Chooses the result by kind: 9 asks the switch flags whether they are enabled, 11 and 12 read
     * the primary and secondary config values, and every other kind, including 3 and 13, reads the
     * default boolean source.
     */
    override fun computeValue(): Any? {
        when (kind.toInt()) {
            9 -> return SwitchFlags.SUPPLIER.get().isEnabled()
            11 -> {
                // Reading the defaults list makes sure its holder is initialized first.
                val defaults = FlagDefaults.ALL
                return ConfigFlags.SUPPLIER.get().primaryValue()
            }
            12 -> {
                val defaults = FlagDefaults.ALL
                return ConfigFlags.SUPPLIER.get().secondaryValue()
            }
            else -> return (DefaultFlag.INSTANCE.supplier.value as BooleanSource).read()
        }
    }

    /**
     * The preferences file name includes the context's instance name, so each instance name gets
     * its own file, and the identity store is looked up for this particular client.
     */
    public override fun createIdentifyInterceptor(client: AnalyticsClient): IdentifyInterceptor {
        // Throws ClassCastException if the client's context is not an AmplitudeContext.
        val context = client.context as AmplitudeContext

        val sharedPreferences: SharedPreferences =
            context.application.getSharedPreferences(
                "amplitude-identify-intercept-" + context.instanceName,
                Context.MODE_PRIVATE,
            )

        val identityStorageProvider = context.identityStores
        val identityStorage = identityStorageProvider.storeFor(client)

        val fileStorageDirectory = context.storageDir

        return IdentifyInterceptor(
            context.instanceName,
            identityStorage,
            Objects.requireNonNull(sharedPreferences),
            File(fileStorageDirectory, "identify-intercept"),
            client.options,
            IdentifyCallback(client),
        )
    }

    companion object {
        @JvmField
        val KOTLIN_TYPE_REFINER_KEY: NamedKey = NamedKey("KotlinTypeRefiner", 1.toByte())

        @JvmField
        val NOOP_SENTINEL: KeyBuilder = KeyBuilder()

        @JvmField
        val EMPTY_MARKER: KeyRegistry = KeyRegistry()

        @JvmField
        val Kind3: SignaturePropagatorHelper = SignaturePropagatorHelper(3)
        @JvmField
        val Kind9: SignaturePropagatorHelper = SignaturePropagatorHelper(9)
        @JvmField
        val Kind11: SignaturePropagatorHelper = SignaturePropagatorHelper(11)
        @JvmField
        val Kind12: SignaturePropagatorHelper = SignaturePropagatorHelper(12)
        @JvmField
        val Kind13: SignaturePropagatorHelper = SignaturePropagatorHelper(13)

        // Constrains value to the range [min, 1073741823].
        @JvmStatic
        fun clamp(value: Int, min: Int): Int {
            // Any min above the fixed upper bound is rejected, and the trailing return 0 is
            // reached only if fail returns; for example clamp(5, 10) = 10 and clamp(2_000_000_000,
            // 0) = 1073741823.
            if (min <= 1073741823) {
                return minOf(maxOf(value, min), 1073741823)
            }
            ArgumentChecks.fail(
                MessageTemplates.format(
                    "min (%s) must be less than or equal to max (%s)",
                    min,
                    1073741823,
                ),
            )
            return 0
        }
        @JvmStatic
        fun escapeIdentifier(name: Named): String {
            // A name stays bare only if it is not a reserved word, holds only letters, digits and
            // underscores, and can start a Java identifier; the isNotEmpty check runs before
            // codePointAt(0), so that call never sees an empty string. For example "count" stays
            // as it is, while "2x" becomes "`2x`".
            return when {
                name.name !in ReservedWords.keywords &&
                        name.name.all { it.isLetterOrDigit() || it == '_' } &&
                        name.name.isNotEmpty() &&
                        Character.isJavaIdentifierStart(name.name.codePointAt(0)) -> {
                    name.name
                }
                else -> "`${name.name}`"
            }
        }
        // Picks the smallest primitive array able to hold indices for the given power-of-two size.
        @JvmStatic
        fun newSizedArray(expectedSize: Int): Any? {
            return when {
                // The test (x and (x - 1)) == 0 holds only when exactly one bit is set; for
                // example 256 gives a ByteArray, 512 a ShortArray and 131072 an IntArray, while
                // 100 or 1 fails.
                expectedSize in 2..1073741824&& (expectedSize and (expectedSize - 1)) == 0 && expectedSize <= 256 -> ByteArray(expectedSize)
                expectedSize in 2..1073741824&& (expectedSize and (expectedSize - 1)) == 0 && expectedSize <= 65536 -> ShortArray(expectedSize)
                expectedSize in 2..1073741824&& (expectedSize and (expectedSize - 1)) == 0 -> IntArray(expectedSize)
                else -> {
                    ArgumentChecks.fail(
                        Texts.concat(expectedSize, "must be power of 2 between 2^1 and 2^30: "),
                    )
                    null
                }
            }
        }
        @JvmStatic
        fun mergeBits(prefix: Int, suffix: Int, mask: Int): Int {
            // Takes bits outside mask from prefix and bits inside it from suffix. For example,
            // mergeBits(0xA3, 0x5, 0xF) = 0xA5.
            return prefix and mask.inv() or (suffix and mask)
        }
        @JvmStatic
        fun getElement(index: Int, buffer: Any): Int {
            // Byte and short entries are masked back to unsigned, so a byte stored as 200 reads
            // back as 200 rather than -56, letting ids up to 255 or 65535 fit the narrow arrays.
            return when (buffer) {
                is ByteArray -> buffer[index].toInt() and 0xFF
                is ShortArray -> buffer[index].toInt() and 0xFFFF
                else -> (buffer as IntArray)[index]
            }
        }
        @JvmStatic
        fun setElement(index: Int, value: Int, buffer: Any) {
            // Narrowing keeps only the low 8 or 16 bits, so values must fit the width that
            // newSizedArray chose.
            when (buffer) {
                is ByteArray -> buffer[index] = value.toByte()
                is ShortArray -> buffer[index] = value.toShort()
                else -> (buffer as IntArray)[index] = value
            }
        }
        // Unlinks the matching entry from its bucket chain and returns its index, or -1 if absent.
        @JvmStatic
        public fun removeEntry(
            key: Any?,
            value: Any?,
            bucketMask: Int,
            slotBucketsPtr: Any,
            chainArrayPtr: IntArray,
            keysPtr: Array<Any?>,
            valuesPtr: Array<Any?>?,
        ): Int {
            // Each chain entry packs the high hash bits, outside bucketMask, with the next node
            // id, inside it; node ids are one-based, so 0 marks an empty bucket or the end of a
            // chain, and slot = nodeId - 1.
            val hash: Int = HashSmearing.smearedHash(key)
            val bucketIdx = hash and bucketMask
            var nodeId = getElement(bucketIdx, slotBucketsPtr)

            if (nodeId == 0) return -1

            val hashPrefix = hash and bucketMask.inv()
            var prevNodeId = -1

            do {
                val slot = nodeId - 1
                var chainVal = chainArrayPtr[slot]

                // The cheap hash-prefix compare runs before key equality; when valuesPtr is null
                // only the key has to match, otherwise the stored value must match too.
                if ((chainVal and bucketMask.inv()) == hashPrefix &&
                    key == keysPtr[slot]
                ) {
                    if (valuesPtr == null || value == valuesPtr[slot]) {
                        val nextId = chainVal and bucketMask

                        // Unlinking the head rewrites the bucket; otherwise mergeBits replaces
                        // only the previous entry's next id and keeps its hash prefix, so with
                        // mask 0xF a previous entry of 0xA3 and a next id of 5 give 0xA5.
                        if (prevNodeId == -1) {
                            setElement(bucketIdx, nextId, slotBucketsPtr)
                        } else {
                            val prevSlot = prevNodeId - 1

                            chainArrayPtr[prevSlot] = mergeBits(chainArrayPtr[prevSlot], nextId, bucketMask)
                        }

                        return slot
                    }
                }

                // Moves along the chain; once the next id is 0 the loop ends and -1 is returned.
                prevNodeId = nodeId
                chainVal = chainArrayPtr[nodeId - 1]
                nodeId = chainVal and bucketMask
            } while (nodeId != 0)

            return -1
        }
        @JvmStatic
        fun isNullableVariant(lower: String, upper: String): Boolean {
            // True when upper is lower with every '?' removed, lower plus '?', or lower in
            // parentheses plus '?'; for example ("Int", "Int?") and ("Int", "(Int)?") both match.
            return lower == upper.replace("?", "") ||
                    (upper.endsWith("?") && "$lower?" == upper) ||
                    ("($lower)?" == upper)
        }
        @JvmStatic
        public fun createKeyedMap(validKeys: Set<TypedKey>): KeyedMapBuilder? {
            // Each key lands in exactly one of the two maps, because it is removed from the other
            // map before it is put: inline keys are marked repeating and all other keys single.
            val result = KeyedMapBuilder().apply {
                keyBuilder = NOOP_SENTINEL
            }

            for (key in validKeys) {
                NullChecks.checkNotNull(key, "key")

                if (key.isInline) {
                    if (key.isInline) {
                        result.singleKeys.remove(key)
                        result.repeatingKeys.put(key, KeyedMapBuilder.REPEATING)
                        continue
                    }
                    ArgumentChecks.fail("key must be repeating")
                    return null
                }
                result.repeatingKeys.remove(key)
                result.singleKeys.put(key, KeyedMapBuilder.SINGLE)
            }

            return result
        }

        @JvmStatic
        public fun joinNames(names: List<Named>): String {
            // A dot is added only once the builder already holds text, so there is no leading
            // separator; names a and 2x give "a.`2x`".
            val pathBuilder = StringBuilder()

            for (named in names) {
                if (pathBuilder.isNotEmpty()) {
                    pathBuilder.append(".")
                }
                pathBuilder.append(escapeIdentifier(named))
            }

            return pathBuilder.toString()
        }
        @JvmStatic
        fun throwArgumentNull(argumentIndex: Int) {
            // Indices 1 to 6 name a parameter and any other index reports "method"; indices 5 and
            // 6 belong to reportSignatureErrors and the rest to resolvePropagatedSignature, and
            // the method never returns normally.
            val paramName = when (argumentIndex) {
                1 -> "owner"
                2 -> "returnType"
                3 -> "valueParameters"
                4 -> "typeParameters"
                5 -> "descriptor"
                6 -> "signatureErrors"
                else -> "method"
            }

            val methodName = when (argumentIndex) {
                5, 6 -> "reportSignatureErrors"
                else -> "resolvePropagatedSignature"
            }

            throw IllegalArgumentException(
                String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    paramName,
                    "kotlin/reflect/jvm/internal/impl/load/java/components/SignaturePropagator\$1",
                    methodName,
                ),
            )
        }
        @JvmStatic
        public fun mergeFlexibleSuffix(
            lower: String,
            lowerSuffix: String,
            upper: String,
            upperSuffix: String,
            kotlinName: String,
        ): String? {
            // lowerSuffix and upperSuffix are matched as leading text and stripped from the front.
            // For example lower "AList", lowerSuffix "A", upper "BList?", upperSuffix "B" and
            // kotlinName "k." leave tokens "List" and "List?", so the result is "k.List!"; equal
            // tokens give "k.List", and unrelated tokens give null.
            if (!lower.startsWith(lowerSuffix, ignoreCase = false) || !upper.startsWith(upperSuffix, ignoreCase = false)) {
                return null
            }

            val lowerToken = lower.substring(lowerSuffix.length)
            val upperToken = upper.substring(upperSuffix.length)
            val prefix = "$kotlinName$lowerToken"

            if (lowerToken == upperToken) return prefix
            if (isNullableVariant(lowerToken, upperToken)) return "$prefix!"

            return null
        }
        @JvmStatic
        fun toIntSaturated(value: Long): Int {
            // Values outside the Int range are pinned to the nearest bound instead of wrapping, so
            // 3_000_000_000 gives Int.MAX_VALUE.
            return when {
                value > Int.MAX_VALUE -> Int.MAX_VALUE
                value < Int.MIN_VALUE -> Int.MIN_VALUE
                else -> value.toInt()
            }
        }

        // Grows the capacity by about half, or to the next power of two that fits minCapacity.
        @JvmStatic
        fun expandedCapacity(oldCapacity: Int, minCapacity: Int): Int {
            if (minCapacity >= 0) {
                if (minCapacity <= oldCapacity) {
                    return oldCapacity
                }
                // With old 10 and min 12 this gives 10 + 5 + 1 = 16. With old 10 and min 40, 16 is
                // too small, so highestOneBit(39) = 32 is doubled to 64. A result that overflows
                // to a negative number is capped at Int.MAX_VALUE.
                var newCapacity = oldCapacity + (oldCapacity shr 1) + 1
                if (newCapacity < minCapacity) {
                    val highestOneBit = Integer.highestOneBit(minCapacity - 1)
                    newCapacity = highestOneBit + highestOneBit
                }
                return if (newCapacity < 0) Int.MAX_VALUE else newCapacity
            }
            ArgumentChecks.fail("cannot store more than Integer.MAX_VALUE elements")
            return 0
        }
    }
}
