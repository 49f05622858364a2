/*
 * Pairs a small supplier with unrelated static helpers that share no state. The supplier's kind
 * byte picks which singleton zza reads, and its d builds an rp9 from two container lookups. The
 * helpers await a Play services Task, cancel a WorkManager spec with its dependents, null-check an
 * array prefix, and hash with SHA-256 and HmacSHA256. They also search a hash-sorted
 * parallel-array set, diff day selections and retry a field compare-and-set.
 */
package unnamed

import androidx.work.impl.WorkDatabase
import ca.antonious.materialdaypicker.MaterialDayPicker
import com.google.android.gms.tasks.Task
import com.google.auth.ServiceAccountSigner.SigningException
import com.google.common.io.BaseEncoding
import kotlinx.coroutines.suspendCancellableCoroutine
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ProtoKind(@JvmField val kind: Byte) : iz7<Any?>, fk0 {

    override fun d(container: xp4): Any {
        return rp9(
            container.a(ts9::class.java),
            container.a(km1::class.java)
        )
    }

    /**
     * Kind 12 and any value without its own branch fall to the final mm7 read.
     */
    override fun zza(): Any? {
        when (kind.toInt()) {
            7 -> {
                val defaults = jp8.a
                return ak7.b.get().L()
            }
            9 -> {
                val defaults = jp8.a
                return ak7.b.get().k0()
            }
            10 -> {
                val defaults = jp8.a
                return ak7.b.get().m0().toInt()
            }
            11 -> {
                val defaults = jp8.a
                return (il7.b.a.a as jl7).zzb()
            }
            else -> {
                return (mm7.b.a.a as nm7).zza()
            }
        }
    }

    companion object {
        @JvmField
        val flagValueSupplier = ProtoKind(7)

        @JvmField
        val settingValueSupplier = ProtoKind(9)

        @JvmField
        val intValueSupplier = ProtoKind(10)

        @JvmField
        val configValueSupplier = ProtoKind(11)

        @JvmField
        val booleanValueSupplier = ProtoKind(12)

        @JvmStatic
        suspend fun awaitTask(task: Task<*>): Any? {
            // A finished task is answered without suspending; its exception is thrown before the
            // cancellation check, so a failed task never surfaces as CancellationException.
            if (task.isComplete) {
                val exception = task.exception
                if (exception != null) {
                    throw exception
                }
                if (task.isCanceled) {
                    throw CancellationException("Task $task was cancelled normally.")
                }
                return task.result
            }
            // Otherwise suspends until the listener, run on the na1.a executor, resumes the
            // continuation through ve5.
            return suspendCancellableCoroutine<Any?> { continuation ->
                task.addOnCompleteListener(na1.a, ve5(continuation, 1))
            }
        }

        @JvmStatic
        fun cancelWork(workManager: t56, workSpecId: String) {
            val workDatabase: WorkDatabase = workManager.c
            val workSpecDao = workDatabase.w()
            val dependencyDao = workDatabase.r()
            val workSpecIds = mutableListOf(workSpecId)
            // The list starts with the given id and adds the ids that nq0.s returns from the
            // dependency dao.
            workSpecIds.addAll(nq0.s(dependencyDao, workSpecId))
            // Only work that has not finished yet gets cancelled
            val toCancel = ArrayList<String>()
            for (id in workSpecIds) {
                val state = workSpecDao.p(id)
                if (state != null && !state.a()) {
                    toCancel.add(id)
                }
            }
            val cancelDao = workManager.c.w()
            for (id in toCancel) {
                cancelDao.t(id)
            }
            val processor = workManager.f
            // Only the requested id, not its dependents, is recorded in processor.i and handed to
            // processor.b under the processor.k lock; the result goes to a74.d outside the lock,
            // and then every scheduler cancels that id.
            val wrapper = synchronized(processor.k) {
                q93.e().a(a74.l, "Processor cancelling $workSpecId")
                processor.i.add(workSpecId)
                processor.b(workSpecId)
            }
            a74.d(workSpecId, wrapper, 1)
            for (scheduler in workManager.e) {
                scheduler.cancel(workSpecId)
            }
        }

        @JvmStatic
        fun checkElementsNotNull(count: Int, array: Array<out Any?>) {
            // Only the first count slots are checked, and the scan stops at the first null after
            // reporting its index; a count above the array size throws
            // ArrayIndexOutOfBoundsException.
            for (index in 0 until count) {
                if (array[index] == null) {
                    qc.p(x3.j(index, "at index "))
                    break
                }
            }
        }

        @JvmStatic
        fun computeSha256(bytes: ByteArray): String? {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                // A missing SHA-256 provider is logged via z3.s and gives a null result rather
                // than an exception.
                return BaseEncoding.c.i().c(digest.digest(bytes))
            } catch (e: NoSuchAlgorithmException) {
                z3.s("Failed to compute SHA-256 hash.", e)
                return null
            }
        }

        // Binary search by hash, then scans neighbours with the same hash for an equal key
        @JvmStatic
        fun indexOf(set: yp, key: Any?, hash: Int): Int {
            // set.c is the entry count, and set.a and set.b hold hashes and keys at matching
            // positions.
            val size = set.c
            if (size == 0) {
                return -1
            }
            val index = try {
                gp0.a(size, hash, set.a)
            } catch (e: IndexOutOfBoundsException) {
                // A failing search is reported through td.i and answers 0.
                td.i()
                return 0
            }
            // A negative search result is returned unchanged, as is a hit whose key matches at
            // once.
            if (index < 0 || key == set.b[index]) {
                return index
            }
            var end = index + 1
            while (end < size && set.a[end] == hash) {
                if (key == set.b[end]) {
                    return end
                }
                end++
            }
            var start = index - 1
            while (start >= 0 && set.a[start] == hash) {
                if (key == set.b[start]) {
                    return start
                }
                start--
            }
            // With hashes [3, 5, 5, 8] and no equal key for hash 5, end stops at 3 and the result
            // is inv(3) = -4, encoding the slot after the last equal hash.
            return end.inv()
        }

        @JvmStatic
        fun diffSelections(previous: tx4, current: tx4): rx4 {
            val previousDays: List<MaterialDayPicker.d> = previous.a
            val currentDays: List<MaterialDayPicker.d> = current.a
            val removed = ArrayList<MaterialDayPicker.d>()
            // Uses List.contains, so each pass costs previous size times current size; for
            // previous [A, B] and current [B, C], removed is [A] and added is [C].
            for (day in previousDays) {
                if (!currentDays.contains(day)) {
                    removed.add(day)
                }
            }
            val added = ArrayList<MaterialDayPicker.d>()
            for (day in currentDays) {
                if (!previousDays.contains(day)) {
                    added.add(day)
                }
            }
            // rx4 takes added first and removed second.
            return rx4(added, removed)
        }

        @JvmStatic
        fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray? {
            try {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(key, "HmacSHA256"))
                return mac.doFinal(data)
            } catch (e: NoSuchAlgorithmException) {
                z3.s("HmacSHA256 must be supported by the JVM.", e)
                return null
            } catch (e: InvalidKeyException) {
                // A bad key is rethrown as SigningException, while a missing algorithm is only
                // logged and gives null.
                throw SigningException("Invalid key used when calculating the AWS V4 Signature", e)
            }
        }

        @JvmStatic
        fun compareAndSet(
            updater: AtomicReferenceFieldUpdater<a48, Any?>,
            target: a48,
            expected: Any?,
            update: Any?
        ): Boolean {
            do {
                // Retries only while the field still holds expected; once another value is seen,
                // the update is abandoned and false is returned.
                if (updater.compareAndSet(target, expected, update)) {
                    return true
                }
            } while (updater.get(target) === expected || updater.get(target) === expected)
            return false
        }
    }
}
