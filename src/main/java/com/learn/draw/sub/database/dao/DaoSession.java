/*
 * Builds the working set of six DAOs for one session over a single database. The constructor
 * clones each configuration from the DaoMaster's map and gives the clone an identity scope of the
 * requested type before the DAO that uses it is created. It then registers each DAO under its
 * entity class so the base session can route generic calls by entity type. clear empties all six
 * scopes together.
 */
package com.learn.draw.sub.database.dao;

import java.util.Map;

import com.learn.draw.sub.helper.entity.Picture;
import com.learn.draw.sub.helper.entity.Subject;
import com.learn.draw.sub.helper.entity.Work;
import com.learn.draw.sub.helper.entity.Training;
import com.learn.draw.sub.helper.entity.TrainAi;
import com.learn.draw.sub.helper.entity.Color2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity for one session; getDatabase() gives the database they share.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned copies of the master's configurations; each carries the identity scope set up
     * in this constructor.
     */
    private final DaoConfig pictureDaoConfig;
    private final DaoConfig subjectDaoConfig;
    private final DaoConfig workDaoConfig;
    private final DaoConfig trainingDaoConfig;
    private final DaoConfig trainAiDaoConfig;
    private final DaoConfig colorDaoConfig;

    private final PictureDao pictureDao;
    private final SubjectDao subjectDao;
    private final WorkDao workDao;
    private final TrainingDao trainingDao;
    private final TrainAiDao trainAiDao;
    private final ColorDao colorDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's map unchanged, so a later session created with a different
        // IdentityScopeType gets its own scope setting.
        pictureDaoConfig = daoConfigMap.get(PictureDao.class).clone();
        pictureDaoConfig.initIdentityScope(type);

        subjectDaoConfig = daoConfigMap.get(SubjectDao.class).clone();
        subjectDaoConfig.initIdentityScope(type);

        workDaoConfig = daoConfigMap.get(WorkDao.class).clone();
        workDaoConfig.initIdentityScope(type);

        trainingDaoConfig = daoConfigMap.get(TrainingDao.class).clone();
        trainingDaoConfig.initIdentityScope(type);

        trainAiDaoConfig = daoConfigMap.get(TrainAiDao.class).clone();
        trainAiDaoConfig.initIdentityScope(type);

        colorDaoConfig = daoConfigMap.get(ColorDao.class).clone();
        colorDaoConfig.initIdentityScope(type);

        // Each configuration must already be cloned and scoped here, because every DAO is built
        // around its configuration.
        pictureDao = new PictureDao(pictureDaoConfig, this);
        subjectDao = new SubjectDao(subjectDaoConfig, this);
        workDao = new WorkDao(workDaoConfig, this);
        trainingDao = new TrainingDao(trainingDaoConfig, this);
        trainAiDao = new TrainAiDao(trainAiDaoConfig, this);
        colorDao = new ColorDao(colorDaoConfig, this);

        // Registration lets the entity-generic calls inherited from the base session, such as
        // inserting an entity or loading by entity class, find the right DAO.
        registerDao(Picture.class, pictureDao);
        registerDao(Subject.class, subjectDao);
        registerDao(Work.class, workDao);
        registerDao(Training.class, trainingDao);
        registerDao(TrainAi.class, trainAiDao);
        registerDao(Color2.class, colorDao);
    }

    public void clear() {
        // After clearing, the next load of a row builds a new object from the database rather than
        // returning a cached instance, so changes made outside this session become visible.
        pictureDaoConfig.clearIdentityScope();
        subjectDaoConfig.clearIdentityScope();
        workDaoConfig.clearIdentityScope();
        trainingDaoConfig.clearIdentityScope();
        trainAiDaoConfig.clearIdentityScope();
        colorDaoConfig.clearIdentityScope();
    }

    public PictureDao getPictureDao() {
        return pictureDao;
    }

    public SubjectDao getSubjectDao() {
        return subjectDao;
    }

    public WorkDao getWorkDao() {
        return workDao;
    }

    public TrainingDao getTrainingDao() {
        return trainingDao;
    }

    public TrainAiDao getTrainAiDao() {
        return trainAiDao;
    }

    public ColorDao getColorDao() {
        return colorDao;
    }

}
