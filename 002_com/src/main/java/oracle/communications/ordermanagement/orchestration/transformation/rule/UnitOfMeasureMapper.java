package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.ConversionType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformValueMappingRuleItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;

/**
 * A mapper that converts Units Of Measure between the source and target OrderItems
 */
public class UnitOfMeasureMapper extends TransformValueMapper {

	public UnitOfMeasureMapper(MappingRuleType rule, TransformValueMappingRuleItemType ruleItem) {
		super(rule, ruleItem);
	}

	@Override
	protected Collection<String> calculateTargetValue(String sourceValue) throws TransformationException {
		// A null source gives no target values.
		if (sourceValue == null) {
			return Collections.emptyList();
		}
		else {
			// An empty source uses the target default when one exists; otherwise it falls through
			// to conversion, where parsing the empty string fails.
			if (sourceValue.isEmpty()) {
				String defaultValue = getTargetDefaultValue();
				if (defaultValue != null) {
					return Collections.singleton(defaultValue);
				}
			}
			String converted = convertUnits(sourceValue, getUnitOfMeasure(getMappingRule().getSourceOrderItemParameterSpec(), getSourceAttribute()), getUnitOfMeasure(getMappingRule().getTargetOrderItemParameterSpec(), getTargetAttribute()));
			return Collections.singleton(converted);
		}
	}

	private String getUnitOfMeasure(OrderItemParameterSpecRefType parameterSpec, String path) throws TransformationException {
		// The attribute must declare a unit of measure, or the mapping fails instead of copying
		// the value unconverted.
		AttributeMetadata attributeMetadata = getModel().getAttributeMetadata(OrderItems.getUniversalName(parameterSpec), OrderItems.getAttributePath(path));

		if (attributeMetadata != null && attributeMetadata.hasUnitOfMeasure()) {
			return attributeMetadata.getUnitOfMeasure();
		}
		else {
			throw new TransformationException("Unit of measure applied to a soruce or target that does not support UoM: " + this);
		}
	}

	private String convertUnits(String value, String fromUnit, String toUnit) throws TransformationException {
		/*
		 * Perform the conversion in 3 steps
		 * 1. Get list of units of measures to convert.
		 * 2. Get list of units to convert to
		 * 3. Get conversion factor, using orthogonal calculation
		 * 
		 * example: convert 4 KB to b
		 * then  solvefor X:  X / 4 = 1000 / 1
		 * 
		 */
		List<ConversionType> unitOfMeasureConversionTypeList = getModel().getUnitOfMeasureConversionTypes();
		List<ConversionType> fromUOMConversionTypeList = new ArrayList<ConversionType>();
		List<ConversionType> toUOMConversionTypeList = new ArrayList<ConversionType>();
		float sourceConversionFactor = 0;
		float targetConversionFactor = 0;
		boolean foundMatch = false;
		
		// 1/2. Construct list of units of measures to convert
		for (ConversionType conversionType : unitOfMeasureConversionTypeList) {
			// Which source unit of measures to convert?
			if (conversionType.getUnit().equals(fromUnit)) {
				fromUOMConversionTypeList.add(conversionType);
			}
			// Which destination units of measures to convert?
			if (conversionType.getUnit().equals(toUnit)) {
				toUOMConversionTypeList.add(conversionType);
			}
		}
		
		if(fromUOMConversionTypeList.isEmpty()) {
			throw new TransformationException("Failed to evaluate UnitOfMeasure mapping for " + this +
					": Invalid UnitOfMeasure Specified for SourceOrderItemParameterSpecification :" + getMappingRule().getSourceOrderItemParameterSpec().getName() + " UnitOfMeasure : " + fromUnit);
		}
		
		if(toUOMConversionTypeList.isEmpty()) {
			throw new TransformationException("Failed to evaluate UnitOfMeasure mapping for " + this +
					" : Invalid UnitOfMeasure Specified for TargetOrderItemParameterSpecification :" + getMappingRule().getTargetOrderItemParameterSpec().getName() + " UnitOfMeasure : " + toUnit );
		}
		
		// 3. Use a pair with a matching baseUnit for the conversion - any match shall give the same result
		for (ConversionType fromConversionType : fromUOMConversionTypeList) {
			for (ConversionType toConversionType : toUOMConversionTypeList) {
				if (fromConversionType.getBaseUnit().equals(toConversionType.getBaseUnit())) {
					sourceConversionFactor = fromConversionType.getConversionFactor();
					targetConversionFactor = toConversionType.getConversionFactor();
					foundMatch = true;
					break;
				}
			}
		}
		
		if(!foundMatch) {
			throw new TransformationException("Failed to evaluate UnitOfMeasure mapping for " + this +
					": SourceOrderItemParameterSpecification : " + getMappingRule().getSourceOrderItemParameterSpec().getName() +
					 "  UnitOfMeasure baseUnit is not matching with TargetOrderItemParameterSpecification :" + getMappingRule().getTargetOrderItemParameterSpec().getName() +
					"UnitOfMeasure baseUnit.");
		}
	
		// Preclude a possible divide-by-zero in the standard case (it shouldn't happen with valid data)
		if (targetConversionFactor == 0) {
			throw new TransformationException("Failed to evaluate UnitOfMeasure mapping for " + this + ". The target conversion factor is zero");
		}
		
		try {
			float sourceValue = Float.parseFloat(value);
			// Converts through the shared base unit: value times source factor gives base units,
			// and dividing by the target factor gives target units. Example: 4 KB with factor 1000
			// to b with factor 1 gives 4 * 1000 / 1 = 4000.0. The arithmetic is float, so the
			// result can carry rounding error.
			return String.valueOf((sourceValue * sourceConversionFactor)/targetConversionFactor);
		}
		catch (NumberFormatException ex) {
			throw new TransformationException("Failed to evaluate UnitOfMeasure mapping for " + this + 
					": \"" + value + "\" cannot be converted to a number", ex);
		}
	}
	
	/*
	 * Perform reverse and forward calculation between the source and target attribute's UOM
	 * Note that the baseUnit for both units must match or else we will have
	 * to create another layer of converting between baseUnit's
	 */
	@Override
	public String forwardMap(String attributeValue) throws TransformationException {
		// Converts from the source attribute's unit to the target attribute's unit, using the
		// paths held on the rule item.
		return convertUnits(attributeValue, getUnitOfMeasure(getMappingRule().getSourceOrderItemParameterSpec(),
						getRuleItem().getSourcePropertyRef().getPath()),
						getUnitOfMeasure(getMappingRule().getTargetOrderItemParameterSpec(), getRuleItem().getTargetPropertyRef().getPath()));
	}

	@Override
	public String reverseMap(String attributeValue) throws TransformationException {
		// The same conversion with source and target swapped, going from the target attribute's
		// unit back to the source attribute's unit.
		return convertUnits(attributeValue, getUnitOfMeasure(getMappingRule().getTargetOrderItemParameterSpec(),
						getRuleItem().getTargetPropertyRef().getPath()),
						getUnitOfMeasure(getMappingRule().getSourceOrderItemParameterSpec(), getRuleItem().getSourcePropertyRef().getPath()));
	}
}
