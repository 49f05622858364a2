/*
 * Describes a declaration through its receiver types, value and type parameters, return type,
 * modifier flags, visibility, source and overridden members. It also has operations to substitute
 * types and to obtain an original or a copy. Implementations supply all behaviour, and the
 * interface fixes only its shape.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public interface TypeDescriptor extends BaseDescriptor, ScopedDescriptor {
  TypeRef getExtensionReceiverType();

  Collection<TypeDescriptor> getOverriddenDescriptors();

  TypeRef substitute(Substitution substitution);

  DeclarationContainer getContainingDeclaration();

  TypeRef getDispatchReceiverType();

  List<ValueParameter> getValueParameters();

  TypeRef getReturnTypeOrNull();

  MemberInfo getKind();

  Collection<MemberInfo> getOverriddenFunctions();

  boolean isHiddenToOvercomeSignatureClash();

  /**
   * Redeclared from a parent interface, as are the other overriding declarations below, and adds
   * no behaviour of its own.
   */
  @Override
  PropertyInfo getCorrespondingProperty();

  boolean hasStableParameterNames();

  boolean isInline();

  @Override
  Visibility getVisibility();

  boolean isSuspend();

  ValueParameter getReturnType();

  boolean isExternal();

  @Override
  SourceInfo getSource();

  TypeDescriptor newCopyBuilder();

  ValueHolder<PropertyInfo> getInitialSignatureDescriptor();

  TypeDescriptor getOriginal();

  @Override
  List<TypeParameterInfo> getTypeParameters();
}
