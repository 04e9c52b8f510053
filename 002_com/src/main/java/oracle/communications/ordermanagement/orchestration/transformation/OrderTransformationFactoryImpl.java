/*
 * Default factory, built by the base class's makeInstance when no custom class is set.
 * initCartridgeContext enters the solution context for the cartridge and fetches that cartridge's
 * model from a wrapper shared by every instance. The other methods build executors, mappers and
 * helpers from that model. The mapping rule executor and the document builder are created on first
 * use and then reused for the life of the factory. Call release on the same instance after
 * initCartridgeContext, because it exits the solution context saved there.
 */
package oracle.communications.ordermanagement.orchestration.transformation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.CopyValueMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.CustomMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityToAttributeMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModelWrapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.ActionMapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.CopyValueMapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.CustomMapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.EntityToAttributeMapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Mapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutor;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutorImpl;
import oracle.communications.ordermanagement.orchestration.transformation.rule.SpecialPropertyMapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.TransformValueMapper;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationSequenceExecutor;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationSequenceExecutorImpl;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

/**
 * Implementation of the factory to construct Order Transformation rule and transformation implementations.
 *
 */
public class OrderTransformationFactoryImpl extends OrderTransformationFactory {

  /**
   * Created by the first makeMappingRuleExecutor call; later calls return the same executor, so
   * each factory has one.
   */
  private MappingRuleExecutorImpl mappingRuleExecutor;

  /**
   * Built by the first getDocumentBuilder call and reused afterwards.
   */
  private DocumentBuilder documentBuilder;

  private OrderTransformationModel model;

  // shared by all factory instances, created lazily under a class lock
  private static volatile OrderTransformationModelWrapper orderTransformationImplWrapper = null;

  /**
   * Solution context entered by initCartridgeContext, kept so that release can exit exactly that
   * context.
   */
  private SolutionContext sctx = null;


  /**
   * Registers the shared model wrapper with the metadata host on first use, enters the solution context for the cartridge and
   * obtains its model.
   */
  @Override
  protected void initCartridgeContext(long cartridgeId) {

    // This first check takes no lock, so once the wrapper exists the lock is skipped; the field is
    // volatile, so a wrapper set by another thread is seen here.
    if (orderTransformationImplWrapper == null) {
      // double constructor and registration guard
      synchronized (OrderTransformationFactoryImpl.class) {
        // Checked again under the class lock so that two threads that both passed the first check
        // register only one provider.
        if (orderTransformationImplWrapper == null) {
          final XmlObjectMetaData metadata = XmlObjectMetaData.instance();
          final OrderTransformationModelWrapper wrapper = new OrderTransformationModelWrapper();

          metadata.registerProvider(wrapper);
          // Published only after registerProvider returns, so other threads never read a wrapper
          // that is not yet registered.
          orderTransformationImplWrapper = wrapper;
        }
      }
    }

    // Each entry made here is matched by the exit in release, so every initialized factory must be
    // released.
    this.sctx = SolutionContext.enterSolutionContext(Long.valueOf(cartridgeId));
    this.model = orderTransformationImplWrapper.getModel(cartridgeId);
  }


  @Override
  public OrderTransformationModel getModel() {
    return model;
  }


  @Override
  public TransformationSequenceExecutor makeTransformationSequenceExecutor() {
    return new TransformationSequenceExecutorImpl(getModel(), getXqueryExpressionRuleHelper());
  }


  @Override
  public MappingRuleExecutor makeMappingRuleExecutor() {
    // There is no lock here; the base class keeps one factory per thread.
    if (mappingRuleExecutor == null) {
      mappingRuleExecutor = new MappingRuleExecutorImpl();
    }

    return mappingRuleExecutor;
  }


  @Override
  public Mapper makeRuleItemMapper(final MappingRuleType rule, final AbstractMappingRuleItemType flavour) {
    Mapper result = null;

    // The first matching instanceof test picks the mapper; any other item type reaches the final
    // branch and throws UnsupportedOperationException naming its class.
    if (flavour instanceof CopyValueMappingRuleItemType) {
      result = new CopyValueMapper(rule, CopyValueMappingRuleItemType.class.cast(flavour));
    } else if (flavour instanceof TransformValueMappingRuleItemType) {
      // Transform value items get their mapper from a static factory method rather than a
      // constructor.
      result = TransformValueMapper.makeTransformValueMappingRuleItemExecutor(rule,
        TransformValueMappingRuleItemType.class.cast(flavour));
    } else if (flavour instanceof EntityToAttributeMappingRuleItemType) {
      result = new EntityToAttributeMapper(rule, EntityToAttributeMappingRuleItemType.class.cast(flavour));
    } else if (flavour instanceof CustomMappingRuleItemType) {
      // Custom mappers also receive the XQuery helper, which is null when no model was loaded.
      result = new CustomMapper(rule, CustomMappingRuleItemType.class.cast(flavour), getXqueryExpressionRuleHelper());
    } else {
      throw new UnsupportedOperationException("Mapping Rule Item " + flavour.getClass().getName());
    }

    return result;
  }


  public XQueryExpressionRuleHelper getXqueryExpressionRuleHelper() {
    // Yields null when initCartridgeContext left no model, and that null is passed on to
    // TransformationSequenceExecutorImpl and CustomMapper.
    return getModel() == null ? null : getModel().getXqueryExpressionRuleHelper();
  }


  public DocumentBuilder getDocumentBuilder() {
    if (documentBuilder == null) {
      documentBuilder = XMLHelper.getDocumentBuilder("oracle.xml.jaxp.JXDocumentBuilderFactory", true, false, false);
    }

    return documentBuilder;
  }


  @Override
  public Mapper makeActionMapper(MappingRuleType rule) {
    return new ActionMapper(rule, getModel());
  }


  @Override
  public Mapper makeSpecialPropertyMapper(final TransformationContext.Modifiers specialMapping) {
    return new SpecialPropertyMapper(specialMapping);
  }


  @Override
  public void release() {
    // The base release runs first; if this factory is not the thread's instance, it throws and the
    // solution context stays entered.
    super.release();

    // Exits the context entered in initCartridgeContext.
    SolutionContext.exitSolutionContext(sctx);
  }
}
