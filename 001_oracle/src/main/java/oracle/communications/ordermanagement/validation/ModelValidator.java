package oracle.communications.ordermanagement.validation;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlObject;

/**
 * <p>Validate a collection of models. Each model is validated individually against the schema, and the union of all
 * the models as an allMetadata model is checked against the business logic constraints (via defined validation
 * rules). The union is needed because in many cases an "added" association needs to exist in its target for the
 * model to pass validation.
 *</p>
 * @param <MT> The type of model that is to be validated.
 */
public abstract class ModelValidator<MT extends EntityType> {

  /**
   * The Apache Commons Logger for this class.
   */
  private static final Log LOG = LogFactory.getLog( ModelValidator.class );


  /** Used to add the Cartridge name into a Fault event.*/
  public static final String CARTRIDGE_NAME_PROPERTY = ":CARTRIDGE_NAME";


  /** Used to add the Cartridge version into a Fault event.*/
  public static final String CARTRIDGE_VERSION_PROPERTY = ":CARTRIDGE_VERSION";


  // -----------------------------
  // Public Methods
  // -----------------------------
  /**
   * This method takes in a collection of models and stores fault events through the {@link EventManagementFactory}
   * for any found validation errors. Each model is validated for its conformance to schema rules, and the union of
   * all models is validated against the rules as the allMetadata model.
   *
   * @param models
   *          A collection of models to validate. all of these models will be checked for schema errors within
   *          itself. each model will then be unioned together and checked for validation errors with each other.
   */
  public void validate( final Collection<MT> models ) {
    try {
      // A null or empty collection produces no events and no union.
      if ( CollectionUtils.isEmpty( models ) ) {
        return;
      }
      // Run through the model and check for validation problems by itself
      final ModelBehaviorEvaluator behaviorEvaluator =
          new ModelBehaviorEvaluator( EntityType.type.getTypeSystem() );
      // Generate the fault events of each model right after evaluating it.
      for ( final MT model : models ) {
        // Each model is schema-validated without rules. Events are converted right away because
        // the next evaluateBehavior call on this shared evaluator clears them.
        behaviorEvaluator.evaluateBehavior( model, true, false );
        this.generateMetaDataFaultEvents( behaviorEvaluator );
      }

      // Now union all the models to check the faults when they are together
      this.validateModels( models );
    } catch ( final BehaviorEvaluationException e ) {
      // The exception is discarded and not logged. The union step is skipped for all models if any
      // single model fails.
      ModelValidator.LOG.warn( "Failed to validate Metadata models" );
    }
  }


  /**
   * Validate the union of a collection of models. Failures are stored as fault events; errors are logged.
   * @param models The models to union and validate.
   */
  private void validateModels( final Collection<MT> models ) {
    try {
      final ModelBehaviorEvaluator behaviorEvaluator =
          new ModelBehaviorEvaluator( EntityType.type.getTypeSystem() );
      final MT allModels = this.buildAllMetadataModel( models );
      // -- Now validate the allMetadata object.
      // Whether or not a model has struck a constraint error.
      boolean modelHasConstraintErrors =
          !behaviorEvaluator.evaluateBehavior( allModels, false, true );
      // Warning-only results still return true, so their events are dropped and never stored.
      if ( modelHasConstraintErrors ) {
        this.generateMetaDataFaultEvents( behaviorEvaluator );
      }

    } catch ( final Exception e ) {
      ModelValidator.LOG.error( "Failed to load constraint rule", e );
    }
  }

  /**
   * This method takes the results of the passed in {@link ModelBehaviorEvaluator} and creates a
   * {@link MetaDataFaultEvent} for each {@link ConstraintBehaviorEvent} in the passed in
   * {@link ModelBehaviorEvaluator}. This method will store each event as it goes through it.
   *
   * @param behaviorEvaluator
   *          The {@link ModelBehaviorEvaluator} that holds the list of of events to create {@link MetaDataFaultEvent}
   *          from.
   */
  private void generateMetaDataFaultEvents( final ModelBehaviorEvaluator behaviorEvaluator ) {

    final EventManagement evService = EventManagementFactory.getInstance();
    for ( final ConstraintBehaviorEvent event : behaviorEvaluator.getEvents() ) {
      final StringBuilder builder = new StringBuilder();
      for ( final String message : event.getMessages() ) {
        builder.append( message );
      }
      // The messages of an event are joined with no separator between them, and one line separator
      // is added at the end.
      builder.append( SystemUtils.LINE_SEPARATOR );
      final Object source = event.getSource();
      String cartridgeName = null;
      String cartridgeVersion = null;
      String entityType = null;
      String entityName = null;
      if ( source instanceof XmlObject ) {
        // Set the entity name
        if ( source instanceof EntityReferenceType ) {
          entityName = ( (EntityReferenceType) source ).getName();
        } else {
          // Sources that are not entity references are named by their DOM node name.
          entityName = ( (XmlObject) source ).getDomNode().getNodeName();
        }
        entityType = ( (XmlObject) source ).schemaType().getShortJavaName();
        final XmlObject ref = this.getAncestorElement( (XmlObject) source );
        // The property keys combine the ancestor's namespace URI and the suffix, for example
        // "ns:CARTRIDGE_NAME". A missing entry leaves the name or version null.
        if ( ( ref != null ) && ( ref.documentProperties() != null ) ) {
          final String ns = ref.getDomNode().getNamespaceURI();
          final XmlDocumentProperties docProperty = ref.documentProperties();
          if ( docProperty != null ) {
            cartridgeName =
                docProperty.get( ns + ModelValidator.CARTRIDGE_NAME_PROPERTY ) == null ? null
                                                                                      : docProperty.get(
                                                                                          ns + ModelValidator.CARTRIDGE_NAME_PROPERTY )
                                                                                                   .toString();
            cartridgeVersion =
                docProperty.get( ns + ModelValidator.CARTRIDGE_VERSION_PROPERTY ) == null ? null
                                                                                         : docProperty.get(
                                                                                             ns + ModelValidator.CARTRIDGE_VERSION_PROPERTY )
                                                                                                      .toString();
          }
        }
      }
      // Make the fault event
      final MetaDataFaultEvent mevent = MetaDataFaultEvent.create( event,
          event.getSeverity().toString(), builder.toString(), cartridgeName,
          cartridgeVersion, entityName, entityType );
      evService.store( mevent );
    }
  }

  /**
   * Create the allMetadata model for the passed in models.
   *
   * @param models
   *          A list of models to union into the allMetadata model.
   * @return The allMetadata model for the passed in Collection of models.
   */
  protected abstract MT buildAllMetadataModel( Collection<MT> models );


  /**
   * Get the {@link EntityType} that is the Model element for the passed in {@link XmlObject}. If the passed in {@link
   * XmlObject} is the case then the passed in {@link XmlObject} will be returned. If not then there should be a
   * reference somewhere up the {@link XmlObject#getDomNode()} that points to it. The initial {@link XmlObject} may be
   * nested in a {@link EntityReferenceType} that is the actualt ref. If so then the ref to it will be returned.
   *
   * @param source
   *          The source to seek the {@link EntityType} root element from.
   * @return the {@link EntityType} that is the Model element for the passed in {@link XmlObject}
   */
  protected abstract XmlObject getAncestorElement( final XmlObject source );
}
