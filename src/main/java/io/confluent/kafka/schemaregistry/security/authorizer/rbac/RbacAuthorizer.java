/*
 * Decides whether Schema Registry requests are allowed by turning each operation into RBAC actions
 * and asking a REST authorizer about the caller's principal. configure creates the REST client and
 * the scope-bound action factory. Both fields stay null under the public constructor, so configure
 * must run before any check. Global, subject and bulk checks all pass through authorizeActions,
 * which converts the principal and maps each returned result to a boolean. shutdown closes the
 * REST client and clears the field.
 */
package io.confluent.kafka.schemaregistry.security.authorizer.rbac;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.common.security.util.JwtUtils;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.security.SchemaRegistrySecurityResourceExtension;
import io.confluent.kafka.schemaregistry.security.authorizer.AbstractSchemaRegistryAuthorizer;
import io.confluent.kafka.schemaregistry.security.authorizer.AuthorizeRequest;
import io.confluent.kafka.schemaregistry.security.authorizer.AuthorizerException;
import io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.ConfluentPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RbacAuthorizer extends AbstractSchemaRegistryAuthorizer {

  private static final Logger log = LoggerFactory.getLogger(RbacAuthorizer.class);

  private RestAuthorizer restAuthorizer;

  private SchemaRegistryActions schemaRegistryActions;

  public RbacAuthorizer() {
    // nothing to do
  }

  /**
   * Lets collaborators be injected directly; the superclass gets a null config, so only the
   * registry is set up there.
   */
  RbacAuthorizer(SchemaRegistry schemaRegistry,
                 RestAuthorizer restAuthorizer,
                 SchemaRegistryActions schemaRegistryActions) throws AuthorizerException {
    super.configure(null, schemaRegistry);
    this.restAuthorizer = restAuthorizer;
    this.schemaRegistryActions = schemaRegistryActions;
  }

  @Override
  public void configure(SchemaRegistryConfig config, SchemaRegistry kafkaSchemaRegistry)
      throws AuthorizerException {
    super.configure(config, kafkaSchemaRegistry);
    restAuthorizer = new RestAuthorizer();
    // Unlike the injecting constructor, this path reads config directly, so it needs a non-null
    // config.
    restAuthorizer.configure(config.originals());
    Scope scope = SchemaRegistrySecurityResourceExtension.determineScope(kafkaSchemaRegistry);
    schemaRegistryActions = new SchemaRegistryActions(scope);
    log.info("Initialized RBAC authorizer on cluster with scope of '{}'", scope);
  }

  @Override
  public boolean authorizeGlobalOperation(
      String user,
      SchemaRegistryResourceOperation schemaRegistryResourceOperation,
      AuthorizeRequest originalAuthorizeRequest) {
    // GLOBAL_READ is granted to every caller without calling the REST authorizer.
    if (SchemaRegistryResourceOperation.GLOBAL_READ.equals(schemaRegistryResourceOperation)) {
      return true;
    }
    // The principal is taken from the original request, not from the user string.
    return authorizeRequest(originalAuthorizeRequest.getUser(),
        schemaRegistryActions.globalAction(schemaRegistryResourceOperation));
  }

  @Override
  public boolean authorizeSubjectOperation(
      String user, String subject,
      SchemaRegistryResourceOperation schemaRegistryResourceOperation,
      AuthorizeRequest originalAuthorizeRequest) {
    List<Action> actions = new ArrayList<>();

    // First check if the user has privileges on the subject
    actions.add(schemaRegistryActions.subjectAction(schemaRegistryResourceOperation, subject));

    // Then check if the user has privileges on the subject's non-default context
    QualifiedSubject qs = QualifiedSubject.create(schemaRegistry().tenant(), subject);
    // Only a context other than the default "." adds a second action, so a subject in some other
    // context yields two actions, one for the subject and one for its normalized context.
    String context = qs.getContext();
    if (!".".equals(context)) {
      String normalizedContext = QualifiedSubject.normalizeContext(context);
      actions.add(schemaRegistryActions.subjectAction(schemaRegistryResourceOperation,
          normalizedContext));
    }

    // If either action is allowed, authorize the operation
    return authorizeActions(originalAuthorizeRequest.getUser(), actions).stream()
        .anyMatch(b -> b);
  }

  @Override
  public List<Boolean> bulkAuthorize(Principal principal,
                                     List<AuthorizeRequest> authorizeRequests) {
    if (authorizeRequests.isEmpty()) {
      // Empty requests yield a single denial
      return Collections.singletonList(false);
    }
    // Actions are built one per request, in request order.
    List<Action> actions = authorizeRequests.stream()
        .map(schemaRegistryActions::action)
        .collect(Collectors.toList());
    return authorizeActions(principal, actions);
  }

  @Override
  public void shutdown() {
    // Calling this again, or before configure, does nothing because the field is null.
    if (restAuthorizer != null) {
      try {
        restAuthorizer.close();
      } catch (IOException e) {
        log.error("Error while closing REST authorizer", e);
      } finally {
        // Runs even when close throws, so a failed close is not retried.
        restAuthorizer = null;
      }
    }
  }

  protected boolean authorizeRequest(Principal principal, Action action) {
    // With a single action, this is true only when that action's result is ALLOWED.
    return authorizeActions(principal, Collections.singletonList(action)).stream()
        .allMatch(b -> b);
  }

  protected List<Boolean> authorizeActions(Principal principal, List<Action> actions) {
    log.info("Authorizing actions {} with principal {}", actions, principal);
    // Any result other than ALLOWED maps to false.
    return restAuthorizer.authorize(kafkaPrincipalFor(principal), null, actions).stream()
        .map(AuthorizeResult.ALLOWED::equals)
        .collect(Collectors.toList());
  }

  public static KafkaPrincipal kafkaPrincipalFor(Principal userPrincipal) {
    // A JWT principal that carries groups becomes a ConfluentPrincipal holding those groups, so
    // group-based rules can match it. Every other principal, including a JWT principal with an
    // empty group set, becomes a plain User principal that has only the name.
    if (userPrincipal instanceof JwtPrincipal) {
      Set<String> groups = JwtUtils.getGroupsFromJwtPrincipal((JwtPrincipal) userPrincipal);
      if (!groups.isEmpty()) {
        return new ConfluentPrincipal(
            "User", userPrincipal.getName(), userPrincipal.getName(),
            Optional.empty(), false, groups);
      }
    }
    return new KafkaPrincipal("User", userPrincipal.getName());
  }
}
