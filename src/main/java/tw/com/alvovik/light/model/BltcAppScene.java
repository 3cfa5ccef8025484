package tw.com.alvovik.light.model;

import java.io.Serializable;

/**
 * A scene as the app shows it: a name and an app scene id (1..APP_SCENE_MAX_COUNT). The device
 * scene id is derived from the owner's address by BltcSceneController.getSceneId.
 */
public class BltcAppScene implements Serializable, Comparable<BltcAppScene>
{
    public String name;
    public int id; // app scene ID

    public BltcAppScene(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * Same rule as BltcSceneController.isNightAppScene: matches by id only.
     */
    public boolean isNightAppScene()
    {
        return BltcSceneController.isNightAppScene(this);
    }

    /**
     * Orders app scenes by id only, as BltcScene does, so sorting puts app scene 1 first.
     */
    @Override
    public int compareTo(BltcAppScene appScene)
    {
        return this.id - appScene.id;
    }

    @Override
    public String toString()
    {
        return "appScene name=" + name + ",id=" + Integer.toString(id);
    }
}
