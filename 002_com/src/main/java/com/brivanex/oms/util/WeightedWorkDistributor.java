package com.brivanex.oms.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections4.comparators.ReverseComparator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The jobs parameter is a Set in order for this algorythm to associate
 * out of the total jobs passed to a particular worker based upon
 * their weight.
 *
 */
public class WeightedWorkDistributor<WORKER_TYPE,JOB_TYPE> {
    private final static Log log = LogFactory.getLog(WeightedWorkDistributor.class);

    /**
     * Ties in weight are ordered by the worker key as well, so every worker needs a key that the
     * comparator can compare.
     */
    public SortedMap<JOB_TYPE, WORKER_TYPE> distributeJobsToWorkers(final Map<WORKER_TYPE, Integer> weightedWorkers,
                                                                    final Set<JOB_TYPE> jobs) {
        SortedMap<JOB_TYPE, WORKER_TYPE> result = new TreeMap<JOB_TYPE, WORKER_TYPE>();
        // The weight comes first in the MultiKey, so the reversed order visits the heaviest
        // workers first and keeps workers with equal weights apart.
        Map<MultiKey, Integer> weightSortedWorkers = new TreeMap<MultiKey, Integer>(new ReverseComparator(MultiKeyComparator.getInstance()));
        for(WORKER_TYPE workerKey : weightedWorkers.keySet()) {
            weightSortedWorkers.put(new MultiKey(weightedWorkers.get(workerKey), workerKey), weightedWorkers.get(workerKey));
        }


        // Calculate the total worker weight and the ratio of jobs compared to the total weight that each worker should get
        // For example, if there was 10 total jobs, and worker one had a weight of 10 and worker 2 had a weight of 20
        // then worker 1 would get a third (3 jobs) and worker2 would get two thirds (7 jobs)
        double totalWorkerWeight = 0;
        for(Integer workerWeight : weightSortedWorkers.values()) {
            totalWorkerWeight += workerWeight;
        }

        if(log.isDebugEnabled()) {
            log.debug("total workers[" + weightSortedWorkers.size() + "] weight[" + totalWorkerWeight + "]");
        }

        // Associate a job with a worker based upon the workers weight ratio
        Iterator<JOB_TYPE> jobIterator = jobs.iterator();

        for(Object workerKey : weightSortedWorkers.keySet()) {
            Integer workerWeight = weightSortedWorkers.get(workerKey);
            // If the total weight is zero, the ratio is NaN, Math.round gives 0, and every job
            // falls through to the second pass.
            double ratio = workerWeight / totalWorkerWeight;
            double share = ratio * jobs.size();
            if(log.isDebugEnabled()) {
                log.debug("worker[" + workerKey + "] ratio[" + ratio + "] share[" + share + "]");
            }
            // Rounding can over-assign: 3 equal workers and 5 jobs give 1.67 rounded to 2, so 2, 2
            // and 1. The hasNext check stops the loop when jobs run out.
            for(int counter=0; counter<Math.round(share) && jobIterator.hasNext(); counter++) {
                result.put(jobIterator.next(), (WORKER_TYPE)((MultiKey)workerKey).getKey(1));
            }

        }
        // Jobs still left after rounding down are handed out again from the heaviest worker, this
        // time up to the unrounded share.
        if(jobIterator.hasNext()) {
            for(Object workerKey : weightSortedWorkers.keySet()) {
                Integer workerWeight = weightSortedWorkers.get(workerKey);
                double ratio = workerWeight / totalWorkerWeight;
                double share = ratio * jobs.size();
                if(log.isDebugEnabled()) {
                    log.debug("worker[" + workerKey + "] ratio[" + ratio + "] share[" + share + "]");
                }
                // Comparing against the unrounded share allows ceil(share) jobs, e.g. a share of
                // 3.33 lets counter run 0 to 3, so 4 jobs.
                for(int counter=0; counter<share && jobIterator.hasNext(); counter++) {
                    result.put(jobIterator.next(), (WORKER_TYPE)((MultiKey)workerKey).getKey(1));
                }

            }


        }

        if(log.isDebugEnabled()) {
            for(JOB_TYPE key : result.keySet()) {
                log.debug("job[" + key + "] worker[" + result.get(key) + "]");
            }
        }
        return result;
    }
}
