/*
 * Holds the name, output type, collection group, component name and variant list that data
 * collectors share, exposed through the DataCollector contract. The API and SQL subclasses shown
 * add nothing to it. Setters store values as given, without checks, so each getter returns null
 * until its setter runs.
 */
package com.calvodex.eum.framework.DeclarativeDC.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared attributes & behaviour for the two DataCollector SUBTYPES (APICollector, SQLCollector). Each concrete type is its
 * OWN class extending this shared base.
 */
public abstract class AbstractDataCollector implements DataCollector {

    private String name;
    private String outputType;
    private String collectionGroup;
    private String dcComponentName;

    /**
     * Created once and final. The getter returns this live list, so a caller adding to it changes
     * the collector just as addCollectorVariant does.
     */
    private final List<CollectorVariant> collectorVariants = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    @Override
    public String getCollectionGroup() {
        return collectionGroup;
    }

    public void setCollectionGroup(String collectionGroup) {
        this.collectionGroup = collectionGroup;
    }

    @Override
    public String getDcComponentName() {
        return dcComponentName;
    }

    public void setDcComponentName(String dcComponentName) {
        this.dcComponentName = dcComponentName;
    }

    @Override
    public List<CollectorVariant> getCollectorVariants() {
        return collectorVariants;
    }

    /**
     * Appends one variant.
     */
    public void addCollectorVariant(CollectorVariant variant) {
        // Appends in call order with no null or duplicate check, so variants keep their insertion
        // order.
        this.collectorVariants.add(variant);
    }
}
