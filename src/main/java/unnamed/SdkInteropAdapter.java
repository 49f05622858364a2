/*
 * Gathers unrelated one-method callback implementations and static helpers, none of which share
 * state. The Tink-related methods convert key settings in both directions: they parse AES-CTR-HMAC
 * AEAD parameters from a key template, serialize HMAC parameters into one, serialize an
 * RSA-SSA-PSS public key, and wrap a registry-built primitive with its output prefix. The rest
 * decide HTTP retries from status codes, build text-split iterators, forward to the transport
 * registrar and the ads SDK's external id list. The static helpers map bundle-key codes, cast
 * values, and read or set zone offsets on Health Connect records.
 */
package unnamed;

import android.app.ApplicationExitInfo;
import android.health.connect.datatypes.BasalBodyTemperatureRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.FloorsClimbedRecord;
import android.health.connect.datatypes.MenstruationPeriodRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.Vo2MaxRecord;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.ApsExternalUserIdPayload;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.datatransport.TransportRegistrar;

import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.List;

public final class SdkInteropAdapter implements
		ParameterMapping.Function,
		ApsExternalUserIdPayload.ExternalIdsSource,
		ResultAdapter.Function,
		TaskHandler.Callback,
		ListenerAdapter.Function,
		ResponseRetry.Condition,
		TextSplitter.Strategy,
		Converter {

	// Maps a numeric code to its bundle key; unknown codes throw a NullPointerException.
	public static String keyForCode(int code) {
		switch (code) {
			case 1:
				return "account_selection_token";
			case 2:
				return "account_selection_state";
			case 3:
				return "allow_multiple";
			case 4:
				return "mimetypes";
			case 5:
				return "file_ids";
			case 6:
				return "trigger_onepick";
			case 7:
				return "allow_folder_selection";
			case 8:
				return "stid";
			case 9:
				return "stids";
			case 10:
				return "stc";
			case 11:
				return "itk";
			// Valid codes run from 1 to 11 with no gaps, so 0, negative numbers and anything from
			// 12 up end here.
			default:
				throw null;
		}
	}

	/**
	 * Unchecked cast, so a value of any other type throws ClassCastException; asMenstruationRecord
	 * works the same way.
	 */
	public static ApplicationExitInfo asExitInfo(Object value) {
		return (ApplicationExitInfo) value;
	}

	/**
	 * The record builder setters return the same builder, so these helpers can be chained.
	 */
	public static ExerciseSessionRecord.Builder withEndZoneOffset(ExerciseSessionRecord.Builder builder, ZoneOffset offset) {
		return builder.setEndZoneOffset(offset);
	}

	public static MenstruationPeriodRecord asMenstruationRecord(Object value) {
		return (MenstruationPeriodRecord) value;
	}

	public static Vo2MaxRecord.Builder withZoneOffset(Vo2MaxRecord.Builder builder, ZoneOffset offset) {
		return builder.setZoneOffset(offset);
	}

	public static ZoneOffset zoneOffsetOf(BasalBodyTemperatureRecord record) {
		return record.getZoneOffset();
	}

	public static ZoneOffset startZoneOffsetOf(FloorsClimbedRecord record) {
		return record.getStartZoneOffset();
	}

	public static ZoneOffset endZoneOffsetOf(StepsRecord record) {
		return record.getEndZoneOffset();
	}

	/**
	 * If value is null, value.toString() throws NullPointerException before the
	 * IllegalStateException is created.
	 */
	public static void throwIllegalState(Object value) {
		throw new IllegalStateException(value.toString());
	}

	/**
	 * Changes the caller's builder, and the log line holds everything appended so far, not just
	 * text.
	 */
	public static void appendAndLog(StringBuilder builder, String text, String tag) {
		builder.append(text);
		Log.i(tag, builder.toString());
	}

	@Override
	public KeyTemplateSpec parseParameters(SerializedParameters serialization) throws GeneralSecurityException {
		KeyTemplateBuilder keyTemplate = serialization.keyTemplate;
		if (!keyTemplate.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey")) {
			// null is returned only if this helper returns without throwing.
			SharedHelpers.failIllegalArgument(
					keyTemplate.getTypeUrl(), "Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseParameters: ");
			return null;
		}
		CtrHmacKeyFormat params;
		try {
			params = CtrHmacKeyFormat.parseFrom(
					keyTemplate.getValue(), com.google.crypto.tink.shaded.protobuf.i.a());
		} catch (InvalidProtocolBufferException e) {
			// Malformed bytes come out as GeneralSecurityException, with the protobuf error kept
			// as the cause.
			throw new GeneralSecurityException("Parsing AesCtrHmacAeadParameters failed: ", e);
		}
		// Only HMAC format version 0 gets through; a format with version 1, for example, is
		// rejected.
		if (params.getHmacFormat().getVersion() != 0) {
			CompositeAdapter.throwSecurityException("Only version 0 keys are accepted");
			return null;
		}
		CtrHmacParameters.Builder builder = CtrHmacParameters.builder();
		builder.setAesKeySize(params.getAesCtrFormat().getKeySize());
		builder.setHmacKeySize(params.getHmacFormat().getKeySize());
		builder.setIvSize(params.getAesCtrFormat().getParams().getIvSize());
		builder.setTagSize(params.getHmacFormat().getParams().getTagSize());
		builder.hashType = CtrHmacProtoConverter.toHashType(params.getHmacFormat().getParams().getHash());
		// The variant comes from the template's output prefix type, not from the parsed format
		// bytes.
		builder.variant = CtrHmacProtoConverter.toVariant(keyTemplate.getOutputPrefixType());
		return builder.build();
	}

	@Override
	public Iterator iterator(TextSplitter splitter, CharSequence inputText) {
		// Each call returns a new iterator over inputText that uses the given splitter.
		return new SplitIterator(splitter, inputText);
	}

	@Override
	public Object createPrimitive(CryptoPrimitive primitive) throws GeneralSecurityException {
		// The cast requires a ProtoBackedKey, and its serialization is checked before the global
		// registry's factory for the key's type URL builds the raw primitive from the key bytes.
		KeyWrapper keyWrapper = ((ProtoBackedKey) primitive).serialization;
		ProtoBackedKey.checkSerialization(keyWrapper);
		RawPrimitive primitiveInternal = (RawPrimitive)
				PrimitiveRegistry.global.getFactory(RawPrimitive.class, keyWrapper.typeUrl).create(keyWrapper.value);
		byte[] idPrefix = PrefixedPrimitive.outputPrefix(keyWrapper);
		// Legacy keys append a single zero byte to the signed data
		byte[] outputPrefixBytes = keyWrapper.outputPrefixType.equals(PrefixKind.LEGACY)
				? new byte[]{0}
				: new byte[0];
		return new PrefixedPrimitive(primitiveInternal, idPrefix, outputPrefixBytes);
	}

	@Override
	public Object convert(SessionDataSource sessionDataSource) {
		return TransportRegistrar.a(sessionDataSource);
	}

	@Override
	public boolean isRequired(com.google.api.client.http.b response) {
		// Retry depends only on whether the response status code is in the shared RetryStatusCodes
		// set; nothing else in the response is read.
		int code = response.f;
		return RetryStatusCodes.codes.contains(code);
	}

	@Override
	public SerializedParameters serializeParameters(KeyTemplateSpec params) throws GeneralSecurityException {
		// This method is the reverse of parseParameters, but for the HMAC key type.
		HmacSettings hmacParams = (HmacSettings) params;
		KeyTemplateBuilder.Builder template = KeyTemplateBuilder.newBuilder();
		template.setTypeUrl("type.googleapis.com/google.crypto.tink.HmacKey");
		com.google.crypto.tink.shaded.protobuf.n.a protoKey = HmacKeyFormatMessage.newBuilder();
		com.google.crypto.tink.shaded.protobuf.n.a keyParams = HmacParamsMessage.newBuilder();
		int version = hmacParams.version;
		// Every write to b_3 comes after an e() call on the same builder, and protoKey follows the
		// same pattern below.
		keyParams.e();
		((HmacParamsMessage) keyParams.b_3).setVersion(version);
		HashAlgorithm hashType = HmacProtoConverter.hashTypeMap.toProto(hmacParams.hashType);
		keyParams.e();
		((HmacParamsMessage) keyParams.b_3).setHash(hashType);
		// The params are built first because the key format embeds the finished params message.
		HmacParamsMessage builtParams = (HmacParamsMessage) keyParams.b();
		protoKey.e();
		((HmacKeyFormatMessage) protoKey.b_3).setParams(builtParams);
		int keySize = hmacParams.keySize;
		protoKey.e();
		((HmacKeyFormatMessage) protoKey.b_3).setKeySize(keySize);
		HmacKeyFormatMessage key = (HmacKeyFormatMessage) protoKey.b();
		template.setValue(key.g());
		// The variant is mapped back to an output prefix type, the reverse of the mapping in
		// parseParameters.
		template.setOutputPrefixType(HmacProtoConverter.variantMap.toProto(hmacParams.variant));
		KeyTemplateBuilder result = (KeyTemplateBuilder) template.b();
		return SerializedParameters.of(result);
	}

	@Override
	public KeyWrapper serializeKey(CryptoPrimitive primitive) throws GeneralSecurityException {
		// Serializes the proto form of the public key under the RSA-SSA-PSS public key type URL,
		// marks it as asymmetric public material, and passes through the prefix type from the
		// variant and the key's id requirement.
		RsaPssPublicKeyData key = (RsaPssPublicKeyData) primitive;
		ByteStringReader.Literal keyValue = RsaPssKeyConverter.toProtoKey(key).g();
		PrefixKind outputPrefixType = RsaPssKeyConverter.variantMap.toProto(key.parameters.variant);
		Integer idRequirement = key.idRequirement;
		return KeyWrapper.create(
				"type.googleapis.com/google.crypto.tink.RsaSsaPssPublicKey",
				keyValue,
				KeyType.Material.ASYMMETRIC_PUBLIC,
				outputPrefixType,
				idRequirement);
	}

	@Override
	public List get() {
		// Calls the ads SDK on every request, and nothing is cached here.
		return AdRegistration.getApsExternalUserIdList();
	}
}
